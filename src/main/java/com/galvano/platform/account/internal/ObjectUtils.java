package com.galvano.platform.account.internal;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

    /**
     * True for null, and for an empty text, collection or map.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        } else if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        } else if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        } else if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        return false;
    }
}
