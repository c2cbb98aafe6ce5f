package com.galvano.platform.account.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile: the user_info, services, devices and games that its scope asked for.
 */
public class JoypleProfile extends JoypleObject {

    public JoypleProfile(JSONObject json) {
        super(json);
    }

    /**
     * The user, or null when the scope had no user_info.
     */
    public JoypleUser getUser() {
        // A missing key, or one that isn't an object, gives null.
        JSONObject user = json.optJSONObject("user_info");
        return user == null ? null : new JoypleUser(user);
    }

    /**
     * The services, or null when the scope had none.
     */
    public List<JoypleService> getServices() {
        JSONArray services = json.optJSONArray("services");
        // Null means the scope didn't ask for services; an empty list means the user has none.
        if (services == null) {
            return null;
        }
        List<JoypleService> list = new ArrayList<JoypleService>();
        for (int i = 0; i < services.length(); i++) {
            list.add(new JoypleService(services.optJSONObject(i)));
        }
        return list;
    }
}
