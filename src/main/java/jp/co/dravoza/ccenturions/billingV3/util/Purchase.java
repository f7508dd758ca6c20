/*
 * Parses the service's purchase JSON once into order id, product id and token, and keeps the raw
 * string and its signature as received so both can be passed on unchanged.
 */
package jp.co.dravoza.ccenturions.billingV3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature sent with it.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Throws JSONException for text that is not a JSON object; absent fields become empty
        // strings through optString, not null.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getSignature() { return mSignature; }
    public String toStringNormal() { return mOriginalJson; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
