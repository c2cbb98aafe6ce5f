/*
 * Turns a resource name and type into the app's resource id through Android's getIdentifier,
 * looked up in the app's own package, so the SDK can reach its layouts, views, strings,
 * dimensions, drawables and animations by name.
 */
package com.galvano.platform.account.core;

/**
 * Looks up the app's resources by name; 0 when there is none.
 */
public class JR {

    /**
     * Both the resources and the package name come from Joyple's context, so it must be set before
     * any lookup.
     */
    private static int get(String name, String type) {
        return Joyple.getContext().getResources().getIdentifier(name, type, Joyple.getContext().getPackageName());
    }

    public static int layout(String name) {
        return get(name, "layout");
    }

    public static int id(String name) {
        return get(name, "id");
    }

    public static int string(String name) {
        return get(name, "string");
    }

    public static int dimen(String name) {
        return get(name, "dimen");
    }

    public static int drawable(String name) {
        return get(name, "drawable");
    }

    public static int anim(String name) {
        return get(name, "anim");
    }
}
