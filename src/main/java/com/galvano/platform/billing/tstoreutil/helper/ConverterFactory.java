/*
 * Parses a T store plugin answer into a Response through one shared, stateless Converter. The
 * answer must contain a result object. Identifier, code, message, txid and receipt default to
 * empty strings, and each entry of an optional product array becomes a Response.Product.
 */
package com.galvano.platform.billing.tstoreutil.helper;

import com.galvano.platform.billing.tstoreutil.pdu.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the T store plugin's answers.
 */
public class ConverterFactory {

    public interface Converter {
        /** The answer, or null when it isn't one. */
        Response fromJson(String json);
    }

    private static final Converter CONVERTER = new Converter() {
        @Override
        public Response fromJson(String json) {
            try {
                JSONObject answer = new JSONObject(json);
                Response response = new Response();
                response.identifier = answer.optString("identifier");
                // getJSONObject throws when result is missing or isn't an object, so such an
                // answer converts to null.
                JSONObject result = answer.getJSONObject("result");
                response.result.code = result.optString("code");
                response.result.message = result.optString("message");
                response.result.txid = result.optString("txid");
                response.result.receipt = result.optString("receipt");
                JSONArray products = result.optJSONArray("product");
                // Without a product array the list stays empty; an entry that isn't an object
                // throws, and the whole answer becomes null.
                for (int i = 0; products != null && i < products.length(); i++) {
                    JSONObject item = products.getJSONObject(i);
                    Response.Product product = new Response.Product();
                    product.id = item.optString("id");
                    product.name = item.optString("name");
                    product.kind = item.optString("kind");
                    product.type = item.optString("type");
                    // A missing or non-numeric price or validity becomes 0.
                    product.price = item.optInt("price");
                    product.validity = item.optInt("validity");
                    response.result.product.add(product);
                }
                return response;
            } catch (Exception e) {
                // Malformed JSON and every other parse failure come back as null instead of an
                // exception, so callers must check for null.
                return null;
            }
        }
    };

    public static Converter getConverter() {
        return CONVERTER;
    }
}
