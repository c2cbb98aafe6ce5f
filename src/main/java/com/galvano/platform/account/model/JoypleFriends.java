/*
 * Reads the answer's friends array as JoypleUser objects through JoypleUsers.users; a missing
 * array gives an empty list.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

import java.util.List;

/**
 * The user's friends, each with its f_status.
 */
public class JoypleFriends extends JoypleObject {

    public JoypleFriends(JSONObject json) {
        super(json);
    }

    public List<JoypleUser> getFriends() {
        return JoypleUsers.users(json.optJSONArray("friends"));
    }
}
