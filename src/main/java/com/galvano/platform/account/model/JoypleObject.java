package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * A JSON answer of the server, read as one of the model classes by {@link #cast(Class)}.
 */
public class JoypleObject {

    protected final JSONObject json;

    public JoypleObject(JSONObject json) {
        // The given object is kept, not copied, and shared with every model cast from it.
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /**
     * The answer as a model class, which takes it in a constructor of one JSONObject.
     */
    public <T> T cast(Class<T> type) {
        try {
            // getConstructor finds only a public constructor. Any failure, including one thrown by
            // the constructor, becomes IllegalArgumentException.
            return type.getConstructor(JSONObject.class).newInstance(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read the answer as " + type.getSimpleName(), e);
        }
    }
}
