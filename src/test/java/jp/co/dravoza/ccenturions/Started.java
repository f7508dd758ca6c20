package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.dravoza.standin.PlayStore;
import jp.co.dravoza.standin.ShadowRustActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** RustActivity started as Android starts it, with the Play billing stand-in installed; ended after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Started {
    InAppBillingStandIn store;
    ActivityController<RustActivity> controller;
    RustActivity activity;
    ShadowRustActivity engine;

    boolean installPlayStore() {
        return true;
    }

    @Before
    public void start() {
        if (installPlayStore()) {
            store = PlayStore.install((Application) RuntimeEnvironment.getApplication());
        }
        controller = Robolectric.buildActivity(RustActivity.class).setup();
        activity = controller.get();
        engine = Shadow.extract(activity);
    }

    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Queues the messages as the engine does and waits until the queue has run them all. */
    void run(Object... idsAndData) {
        for (int i = 0; i < idsAndData.length; i += 2) {
            activity.addPurchaseMessage((Integer) idsAndData[i], (String[]) idsAndData[i + 1]);
        }
        await(() -> activity.mBillingV3.messageHolder.isEmpty());
    }

    /** The engine's calls of the given name, their arguments only. */
    List<Object[]> received(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : engine.calls) {
            if (call[0].equals(name)) {
                Object[] args = new Object[call.length - 1];
                System.arraycopy(call, 1, args, 0, args.length);
                found.add(args);
            }
        }
        return found;
    }
}
