/*
 * Reads the two tokens of an authorization answer; optString gives an empty string for a missing
 * field.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

public class JoypleToken extends JoypleObject {

    public JoypleToken(JSONObject json) {
        super(json);
    }

    public String getAccessToken() {
        return json.optString("access_token");
    }

    public String getRefreshToken() {
        return json.optString("refresh_token");
    }
}
