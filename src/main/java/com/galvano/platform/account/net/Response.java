package com.galvano.platform.account.net;

import com.galvano.platform.account.model.JoypleObject;
import com.galvano.platform.account.model.common.JoypleAPIError;

import org.json.JSONObject;

/**
 * The answer of a Joyple request: its JSON, or its error (the server's, or NETWORK_ERROR when the
 * server couldn't be reached).
 */
public class Response {

    private final int status;

    private final JSONObject json;

    private final JoypleAPIError apiError;

    /**
     * Package-private, so answers are built only by classes of this package.
     */
    Response(int status, JSONObject json, JoypleAPIError apiError) {
        this.status = status;
        this.json = json;
        this.apiError = apiError;
    }

    /**
     * The HTTP status, or -1 when there was no answer.
     */
    public int getStatus() {
        return status;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /**
     * The error, or null for a successful answer.
     */
    public JoypleAPIError getAPIError() {
        return apiError;
    }

    /**
     * Each call builds a new JoypleObject over this answer's JSON; a null JSON is passed on as it
     * is.
     */
    public JoypleObject getJoypleObject() {
        return new JoypleObject(json);
    }
}
