package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase. From a store's purchase JSON: productId (or productCode), orderId (or
 * paymentSeq), purchaseToken (or paymentSeq) and developerPayload, the payment key that the
 * purchase was launched with; the extra is what came beside it (the signature). Or from its parts.
 */
public class IabPurchase {

    private final String sku;

    private final String orderId;

    private final String token;

    private final String receipt;

    private final String paymentKey;

    private final String extra;

    public IabPurchase(String json, String extra) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        // A JSON with neither productId nor productCode throws JSONException.
        this.sku = purchase.has("productId") ? purchase.getString("productId") : purchase.getString("productCode");
        // paymentSeq stands in for both the order id and the token when the store's own keys are
        // absent. If both are missing the value is "".
        this.orderId = purchase.optString("orderId", purchase.optString("paymentSeq"));
        this.token = purchase.optString("purchaseToken", purchase.optString("paymentSeq"));
        this.paymentKey = purchase.optString("developerPayload");
        // The receipt is the JSON text unchanged, since its signature covers those exact bytes.
        this.receipt = json;
        this.extra = extra;
    }

    /**
     * identifier becomes the token and txid the order id. extra serves as both the payment key and
     * the extra.
     */
    public IabPurchase(String sku, String identifier, String txid, String receipt, String extra) {
        this.sku = sku;
        this.orderId = txid;
        this.token = identifier;
        this.receipt = receipt;
        this.paymentKey = extra;
        this.extra = extra;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    /**
     * The purchase as the store gave it.
     */
    public String getReceipt() {
        return receipt;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    @Override
    public String toString() {
        return "IabPurchase:" + receipt;
    }
}
