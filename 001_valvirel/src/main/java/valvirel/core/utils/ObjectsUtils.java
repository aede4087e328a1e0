/*
 * Thin wrappers over java.util.Objects: equals treats two nulls as equal, and hash combines the
 * values in argument order.
 */
package valvirel.core.utils;

import java.util.Objects;

/**
 * Null-safe equality and hashing.
 */
public final class ObjectsUtils {

    private ObjectsUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
