/*
 * Gives callers java.util.Collections methods through the singleton installed by
 * Access.installAll, taking and returning maps as Object.
 */
package valvirel.core.access;

import java.util.Collections;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * java.util.Collections for the traps; in agent mode these are plain calls.
 */
public class CollectionsAccess extends Access {

    @KeepClassMember
    private static CollectionsAccess access;

    public static void install(final CollectionsAccess collectionsAccess) {
        checkInstall(access, collectionsAccess);
        access = collectionsAccess;
    }

    public static CollectionsAccess get() {
        return access;
    }

    public Object emptyMap() {
        // The empty map returned here cannot be modified.
        return Collections.emptyMap();
    }

    public Object unmodifiableMap(Object map) {
        // The argument must be a java.util.Map, or the cast throws ClassCastException.
        return Collections.unmodifiableMap((Map<?, ?>) map);
    }

}
