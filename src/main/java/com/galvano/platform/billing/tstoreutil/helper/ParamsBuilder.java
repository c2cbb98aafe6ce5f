/*
 * Collects key-value pairs into one JSONObject, with each put returning the builder for chaining.
 */
package com.galvano.platform.billing.tstoreutil.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON parameters of a T store request.
 */
public class ParamsBuilder {

    private final JSONObject params = new JSONObject();

    public ParamsBuilder put(String key, Object value) {
        try {
            // A JSONException, for example for a non-finite number, is rethrown unchecked.
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Returns the live object, so later puts still change it.
     */
    JSONObject asJSON() {
        return params;
    }

    public String build() {
        return params.toString();
    }
}
