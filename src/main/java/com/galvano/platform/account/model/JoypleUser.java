/*
 * Reads one user's fields from its JSON; a missing field gives 0 or an empty string instead of
 * throwing.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

public class JoypleUser extends JoypleObject {

    public JoypleUser(JSONObject json) {
        super(json);
    }

    public int getUserkey() {
        return json.optInt("userkey");
    }

    public String getNickname() {
        return json.optString("nickname");
    }

    public String getEmail() {
        return json.optString("email");
    }

    public String getBirthday() {
        return json.optString("birthday");
    }

    /**
     * True only when email_cert is 1; any other value, or none, gives false.
     */
    public boolean isEmailCert() {
        return json.optInt("email_cert") == 1;
    }
}
