/*
 * Holds a store's item details and the user's purchases in two maps, each keyed by sku and kept in
 * insertion order.
 */
package com.galvano.platform.billing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of a store and the user's purchases of them, by sku.
 */
public class IabInventory {

    private final Map<String, IabSkuDetails> skuDetails = new LinkedHashMap<String, IabSkuDetails>();

    private final Map<String, IabPurchase> purchases = new LinkedHashMap<String, IabPurchase>();

    /**
     * A second entry with the same sku replaces the first but keeps its original position.
     */
    public void addSkuDetails(IabSkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public void addPurchase(IabPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null for an unknown sku; getPurchase does the same.
     */
    public IabSkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public IabPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
