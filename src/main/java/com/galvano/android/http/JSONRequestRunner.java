package com.galvano.android.http;

import org.json.JSONObject;

/**
 * Runs a request whose answer is a JSON object. An error answer carries
 * {"error":{"code":..,"type":..,"message":..}}: its code and message are handed on, or the HTTP
 * status and body where it has none.
 */
public class JSONRequestRunner extends RequestRunner<JSONObject> {

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        super(builder);
    }

    @Override
    protected JSONObject parse(String body) throws Exception {
        // A body that is not a JSON object throws here, and run reports that as NETWORK_ERROR.
        return new JSONObject(body);
    }

    /**
     * The {"code":..,"type":..,"message":..} of an error answer, or null when it has none.
     */
    public static JSONObject errorOf(String body) {
        try {
            // Also null when the body isn't JSON or "error" isn't an object.
            return new JSONObject(body).optJSONObject("error");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void failed(ResponseHandler<JSONObject> handler, int status, String body) {
        JSONObject error = errorOf(body);
        if (error == null) {
            handler.onFailure(status, body);
        } else {
            // Each part falls back on its own: {"error":{"message":"x"}} with status 401 gives
            // (401, "x").
            handler.onFailure(error.optInt("code", status), error.optString("message", body));
        }
    }
}
