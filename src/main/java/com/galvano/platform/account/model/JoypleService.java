package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * A login service of the user (joyple, google, facebook, ...), connected or not.
 */
public class JoypleService extends JoypleObject {

    public JoypleService(JSONObject json) {
        super(json);
    }

    public String getServiceType() {
        // An empty string when the key is missing.
        return json.optString("service_type");
    }

    public String getServiceId() {
        return json.optString("service_id");
    }

    /**
     * 1 when connected, 0 when not.
     */
    public int isConnected() {
        // A missing key gives 0, not connected.
        return json.optInt("connected");
    }
}
