/*
 * Immutable description of one store item; only type, sku and price have getters, and the other
 * fields show up only in toString.
 */
package com.galvano.platform.billing;

/**
 * A store item: its type, id, name, kind, price and validity.
 */
public class IabSkuDetails {

    private final String type;
    private final String sku;
    private final String title;
    private final String kind;
    /**
     * Kept as the text the caller gives; GoogleIabService passes the store's formatted price
     * string.
     */
    private final String price;
    private final int validity;

    public IabSkuDetails(String type, String sku, String title, String kind, String price, int validity) {
        this.type = type;
        this.sku = sku;
        this.title = title;
        this.kind = kind;
        this.price = price;
        this.validity = validity;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Fields joined by slashes, for example inapp/gem_10/Gems//$0.99/0 for a Google item,
        // whose kind is empty and validity 0.
        return "IabSkuDetails:" + type + "/" + sku + "/" + title + "/" + kind + "/" + price + "/" + validity;
    }
}
