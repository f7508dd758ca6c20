/*
 * Runs the purchase message queue on an activity started without the billing service installed,
 * and checks that every request reports failure to the engine and that the queue still empties.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

/** A device without the billing service: every request fails, and the queue still moves on. */
public class NoPlayStoreTest extends Started {
    @Override
    boolean installPlayStore() {
        // Returning false keeps the base class from installing the billing service before the
        // activity starts.
        return false;
    }

    @Test
    public void setupFailsAndRequestsReportFailure() {
        // Four messages are queued, but only the item status request and the billing request send
        // a result back to the engine.
        run(RustPurchaseMessage.SET_CONTENTS_LIST, new String[] { "gem_100" },
                RustPurchaseMessage.INIT, new String[] { "public-key" },
                RustPurchaseMessage.GET_BILLING_ITEM_STATUS, null,
                RustPurchaseMessage.START_BILLING, new String[] { "gem_100", "payload" });
        assertFalse(activity.mBillingV3.isBillingSetup());
        List<Object[]> results = received("receiveBillingMessage");
        assertEquals(2, results.size());
        assertEquals(RustPurchaseMessage.RESULT_BILLING_ITEM_STATUS, results.get(0)[0]);
        assertEquals(false, results.get(0)[1]);
        assertEquals(RustPurchaseMessage.RESULT_BILLING, results.get(1)[0]);
        // Both results carry false as their second argument, the failure that the test name
        // expects.
        assertEquals(false, results.get(1)[1]);
    }
}
