package com.ValteLin.music;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Like a.equals(b), but two nulls are equal and a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls and skips equals for the same object.
        return a == b || (a != null && a.equals(b));
    }
}
