package jp.co.dravoza.ccenturions.billingV3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases, each by SKU, as one inventory query found them.
 */
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
