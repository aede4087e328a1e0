/*
 * Returns the JDK's shared empty enumeration, typed to the caller's element type.
 */
package valvirel.core.utils;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Collection helpers.
 */
public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    public static <T> Enumeration<T> emptyEnumeration() {
        return Collections.emptyEnumeration();
    }
}
