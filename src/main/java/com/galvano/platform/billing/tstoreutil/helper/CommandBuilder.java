/*
 * Serializes T store plugin commands as JSON strings with a method name and a param object. The
 * param object always holds appid; the product commands add a product_id array and, when one is
 * given, an action.
 */
package com.galvano.platform.billing.tstoreutil.helper;

import com.galvano.platform.billing.tstoreutil.pdu.Command;

import org.json.JSONArray;

/**
 * Builds the JSON of the T store plugin's commands.
 */
public class CommandBuilder {

    public String requestProductInfo(String appId) {
        return command(Command.request_product_info).put("param", new ParamsBuilder().put("appid", appId).asJSON()).build();
    }

    public String requestPurchaseHistory(String appId, String[] productIds) {
        return withProducts(Command.request_purchase_history, appId, null, productIds);
    }

    /**
     * action is added only when it is non-null.
     */
    public String chnageProductProperties(String appId, String action, String[] productIds) {
        return withProducts(Command.change_product_properties, appId, action, productIds);
    }

    public String checkPurchasability(String appId, String[] productIds) {
        return withProducts(Command.check_purchasability, appId, null, productIds);
    }

    private static ParamsBuilder command(Command command) {
        return new ParamsBuilder().put("method", command.method());
    }

    /**
     * Example: checkPurchasability("app1", {"p1","p2"}) gives method check_purchasability with
     * param appid app1 and product_id ["p1","p2"]; a null productIds array throws
     * NullPointerException.
     */
    private static String withProducts(Command command, String appId, String action, String[] productIds) {
        ParamsBuilder param = new ParamsBuilder().put("appid", appId);
        if (action != null) {
            param.put("action", action);
        }
        JSONArray products = new JSONArray();
        for (String productId : productIds) {
            products.put(productId);
        }
        param.put("product_id", products);
        return command(command).put("param", param.asJSON()).build();
    }
}
