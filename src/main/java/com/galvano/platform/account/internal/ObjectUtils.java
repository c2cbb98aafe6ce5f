package com.galvano.platform.account.internal;

public class ObjectUtils {

    /**
     * True for null, and for an empty text.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        } else if (object instanceof CharSequence) {
            // Only text can be empty here; an empty collection or JSON object is not empty.
            return ((CharSequence) object).length() == 0;
        }
        return false;
    }
}
