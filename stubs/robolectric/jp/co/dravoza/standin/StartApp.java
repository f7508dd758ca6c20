/*
 * The host's part of the start command: Android's start of RustActivity, under Robolectric, with
 * the engine stand-in and the Play billing stand-in in place. Its log goes to the console.
 */
package jp.co.dravoza.standin;

import android.app.Application;

import jp.co.dravoza.ccenturions.RustActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        PlayStore.install((Application) RuntimeEnvironment.getApplication());
        ActivityController<RustActivity> controller = Robolectric.buildActivity(RustActivity.class).setup();
        RustActivity activity = controller.get();
        System.out.println("RustActivity started: billing " + activity.mBillingV3 + ", web view " + activity.mWebView
                + ", debug window " + activity.mDebugWindow);
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        System.out.println("RustActivity destroyed");
    }
}
