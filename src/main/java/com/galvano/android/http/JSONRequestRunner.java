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
        return new JSONObject(body);
    }

    @Override
    protected void failed(ResponseHandler<JSONObject> handler, int status, String body) {
        JSONObject error = null;
        try {
            error = new JSONObject(body).optJSONObject("error");
        } catch (Exception e) {
            // not a JSON answer: the status and body are handed on
        }
        if (error == null) {
            handler.onFailure(status, body);
        } else {
            handler.onFailure(error.optInt("code", status), error.optString("message", body));
        }
    }
}
