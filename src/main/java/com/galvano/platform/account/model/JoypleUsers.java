/*
 * Reads the users array of a search answer; the static users helper is shared with JoypleFriends.
 */
package com.galvano.platform.account.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Users found by a search.
 */
public class JoypleUsers extends JoypleObject {

    public JoypleUsers(JSONObject json) {
        super(json);
    }

    public List<JoypleUser> getUsers() {
        return users(json.optJSONArray("users"));
    }

    static List<JoypleUser> users(JSONArray array) {
        List<JoypleUser> list = new ArrayList<JoypleUser>();
        // A null array ends the loop at once, so a missing field gives an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new JoypleUser(array.optJSONObject(i)));
        }
        return list;
    }
}
