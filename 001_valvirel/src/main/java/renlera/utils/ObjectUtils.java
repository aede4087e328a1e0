/*
 * Provides static wrappers that pass equality and hashing straight to java.util.Objects; the class
 * cannot be instantiated.
 */
package renlera.utils;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {}

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
