/*
 * Stand-in for Google Play's in-app billing service: not the store, and it takes no payment.
 * It answers unpaid: nothing is owned and a buy request is not paid, unless a test's own call to
 * sell() lets one product be bought. It knows only the products the run gives it (addProduct).
 * finishBuy() is the buy screen's answer to the last buy intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps owned products only in this object's maps, so purchases last as long as the object does,
 * whereas the Play service keeps them for the account across runs.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    private final Map<String, String> mForSale = new HashMap<String, String>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private String[] mBuyRequest;
    private int mOrders = 0;

    public InAppBillingStandIn(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String sku, String title, String price) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    /** Lets the next buy of this product be paid; the purchase carries the given signature. */
    public synchronized void sell(String sku, String signature) {
        mForSale.put(sku, signature);
    }

    /** The buy screen's result for the last buy intent: its result code, with data filled in. */
    public synchronized int finishBuy(Intent data) throws JSONException {
        String[] request = mBuyRequest;
        mBuyRequest = null;
        if (request == null || !mForSale.containsKey(request[1])) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        mOrders++;
        String token = "token." + mOrders;
        String json = new JSONObject().put("orderId", "standin." + mOrders).put("packageName", request[0])
                .put("productId", request[1]).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("developerPayload", request[2])
                .put("purchaseToken", token).toString();
        String signature = mForSale.remove(request[1]);
        mOwned.put(request[1], new String[] { json, signature, token });
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return Activity.RESULT_OK;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type "inapp" gives RESULT_OK, and every other pair gives
        // RESULT_BILLING_UNAVAILABLE; the Play service also reports support for later API
        // versions, and for "subs" where available.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!mProducts.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (mOwned.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            mBuyRequest = new String[] { packageName, sku, developerPayload };
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Returns every owned product in one answer, whatever type is asked for, and ignores
        // continuationToken, so INAPP_CONTINUATION_TOKEN is never set; the Play service returns
        // only purchases of the given type and may split them into pages.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
