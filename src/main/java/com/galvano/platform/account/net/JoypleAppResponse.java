package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the JSON answer of a {@link JoypleAppRequest}, or its error.
 */
public interface JoypleAppResponse {
    /**
     * A JSONException thrown here is logged by JoypleAppRequest, and no other method is called.
     */
    public void onComplete(JSONObject json, Response response) throws JSONException;

    public void onError(Response response);
}
