/*
 * Engine stand-in, part 2: RustActivity's native methods, received as the engine would receive
 * them. Each call is logged and kept in calls, in order, for a test to read.
 */
package jp.co.dravoza.standin;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dravoza.ccenturions.RustActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RustActivity.class)
public class ShadowRustActivity extends ShadowNativeActivity {
    /** Each call: the method's name, then its arguments. */
    public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

    private void received(Object... call) {
        Log.i("Engine", Arrays.deepToString(call));
        calls.add(call);
    }

    @Implementation
    public void receiveBillingMessage(int mesID, boolean result, String[] data, String[] signatures) {
        received("receiveBillingMessage", mesID, result, data, signatures);
    }

    @Implementation
    public void onCloseClick() {
        received("onCloseClick");
    }

    @Implementation
    public void onDebugButtonClick(int index) {
        received("onDebugButtonClick", index);
    }
}
