package com.galvano.platform.account.api;

/**
 * Events of the SDK's requests, each of the type of plugin that handles it.
 */
public enum JoypleEvent {
    PROFILE(Type.PROFILE);

    public enum Type {
        AUTHORIZATION, APPLICATION, FRIENDS, PROFILE
    }

    private final Type type;

    JoypleEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
