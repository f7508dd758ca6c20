/*
 * Drives RustActivity's purchase queue end to end and checks what reaches the engine through
 * receiveBillingMessage, whose calls received returns with the message id, success flag, data and
 * signatures in that order. Each test starts with gem_100 known to the store, a contents list of
 * gem_100 and gem_500, and billing set up. buy waits for the buy screen to start, lets the store
 * answer it and feeds that answer back through onActivityResult, as the system would.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends Started {
    @Before
    public void setUp() throws Exception {
        // The product's price text is what the item status details later show.
        store.addProduct("gem_100", "100 gems", "120");
        // SET_CONTENTS_LIST is queued before INIT, and setup must be finished by the time run
        // returns.
        run(RustPurchaseMessage.SET_CONTENTS_LIST, new String[] { "gem_100", "gem_500" },
                RustPurchaseMessage.INIT, new String[] { "public-key" });
        assertTrue(activity.mBillingV3.isBillingSetup());
    }

    Object[] lastResult() {
        List<Object[]> results = received("receiveBillingMessage");
        return results.get(results.size() - 1);
    }

    /** START_BILLING, then the buy screen's answer through the activity result. */
    void buy(String sku) throws Exception {
        activity.addPurchaseMessage(RustPurchaseMessage.START_BILLING, new String[] { sku, "payload" });
        ShadowActivity shadow = shadowOf(activity);
        // Polls until the queued START_BILLING has started the buy screen.
        await(() -> shadow.getLastIntentSenderRequest() != null);
        Intent data = new Intent();
        // The store fills the result intent and picks the result code, as the buy screen would.
        int resultCode = store.finishBuy(data);
        activity.onActivityResult(shadow.getLastIntentSenderRequest().requestCode, resultCode, data);
        // Waits for an empty queue, so the purchase report has reached the engine before results
        // are read.
        await(() -> activity.mBillingV3.messageHolder.isEmpty());
    }

    @Test
    public void itemStatusGivesTheKnownProductsDetails() throws Exception {
        run(RustPurchaseMessage.GET_BILLING_ITEM_STATUS, null);
        Object[] result = lastResult();
        assertEquals(RustPurchaseMessage.RESULT_BILLING_ITEM_STATUS, result[0]);
        assertEquals(true, result[1]);
        String[] details = (String[]) result[2];
        // Only gem_100 has details: gem_500 is in the contents list but unknown to the store.
        assertEquals(1, details.length);
        assertEquals("120", new JSONObject(details[0]).getString("price"));
    }

    @Test
    public void anUnpaidPurchaseFails() throws Exception {
        buy("gem_100");
        Object[] result = lastResult();
        assertEquals(RustPurchaseMessage.RESULT_BILLING, result[0]);
        // No sale was set up, so the store's answer must count as a failed purchase.
        assertEquals(false, result[1]);
    }

    @Test
    public void anUnknownProductCannotBeBought() {
        run(RustPurchaseMessage.START_BILLING, new String[] { "gem_999", "payload" });
        // An unknown SKU never reaches the buy screen, and the failure is still reported.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(false, lastResult()[1]);
    }

    @Test
    public void aSoldPurchaseCompletesAndIsConsumed() throws Exception {
        store.sell("gem_100", "signature-1");
        buy("gem_100");
        Object[] result = lastResult();
        assertEquals(RustPurchaseMessage.RESULT_BILLING, result[0]);
        assertEquals(true, result[1]);
        JSONObject purchase = new JSONObject(((String[]) result[2])[0]);
        assertEquals("gem_100", purchase.getString("productId"));
        // The payload given to START_BILLING comes back inside the purchase JSON.
        assertEquals("payload", purchase.getString("developerPayload"));
        // The signature reaches the engine unchanged, as the store made it.
        assertArrayEquals(new String[] { "signature-1" }, (String[]) result[3]);

        run(RustPurchaseMessage.CONSUME_PURCHASE_ITEM, new String[] { "gem_100" });
        result = lastResult();
        assertEquals(RustPurchaseMessage.RESULT_CONSUME_PURCHASE_ITEM, result[0]);
        assertEquals(true, result[1]);

        // Consumed: no longer owned, so the status reports no purchase.
        run(RustPurchaseMessage.CONSUME_PURCHASE_ITEM_ALL, null);
        assertEquals(RustPurchaseMessage.RESULT_BILLING_ITEM_STATUS, lastResult()[0]);
    }

    @Test
    public void consumingAnUnknownSkuFails() {
        run(RustPurchaseMessage.CONSUME_PURCHASE_ITEM, new String[] { "gem_500" });
        Object[] result = lastResult();
        assertEquals(RustPurchaseMessage.RESULT_CONSUME_PURCHASE_ITEM, result[0]);
        assertEquals(false, result[1]);
        assertArrayEquals(new String[] { "" }, (String[]) result[2]);
    }

    @Test
    public void consumeAllReportsOwnedPurchasesWithTheirSignatures() throws Exception {
        store.sell("gem_100", "signature-2");
        buy("gem_100");
        run(RustPurchaseMessage.CONSUME_PURCHASE_ITEM_ALL, null);
        List<Object[]> results = received("receiveBillingMessage");
        // CONSUME_PURCHASE_ITEM_ALL gives two calls: first the item status, then the owned
        // purchases with their signatures.
        Object[] status = results.get(results.size() - 2);
        Object[] owned = results.get(results.size() - 1);
        assertEquals(RustPurchaseMessage.RESULT_BILLING_ITEM_STATUS, status[0]);
        assertEquals(RustPurchaseMessage.RESULT_BILLING_ITEM_PUCHASE, owned[0]);
        assertEquals("gem_100", new JSONObject(((String[]) owned[2])[0]).getString("productId"));
        assertArrayEquals(new String[] { "signature-2" }, (String[]) owned[3]);
    }

    @Test
    public void initAgainAfterSetupStillMovesTheQueueOn() {
        // INIT after setup must still release the queue; otherwise GET_BILLING_ITEM_STATUS would
        // never run and no success would be reported.
        run(RustPurchaseMessage.INIT, new String[] { "public-key" },
                RustPurchaseMessage.GET_BILLING_ITEM_STATUS, null);
        assertEquals(true, lastResult()[1]);
    }
}
