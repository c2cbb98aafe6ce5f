package com.galvano.platform.account.api;

/**
 * Events of the SDK's requests, each of the type of plugin that handles it.
 */
public enum JoypleEvent {
    INITIALIZE(Type.APPLICATION),
    MAIN(Type.APPLICATION),
    LOGIN(Type.AUTHORIZATION),
    LOGOUT(Type.AUTHORIZATION),
    WITHDRAW(Type.AUTHORIZATION),
    FRIENDS(Type.FRIENDS),
    PROFILE(Type.PROFILE);

    public enum Type {
        AUTHORIZATION, APPLICATION, FRIENDS, PROFILE
    }

    /**
     * The type names the kind of plugin that handles the event.
     */
    private final Type type;

    JoypleEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
