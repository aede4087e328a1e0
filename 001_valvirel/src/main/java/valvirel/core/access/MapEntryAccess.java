/*
 * Reads the key and value of a java.util.Map.Entry passed as Object, through the singleton
 * installed by Access.installAll. The entries come from the iterator that
 * MapAccess.entrySetIterator returns.
 */
package valvirel.core.access;

import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * java.util.Map.Entry for the traps; in agent mode a plain cast.
 */
public class MapEntryAccess extends Access {

    @KeepClassMember
    private static MapEntryAccess access;

    public static void install(final MapEntryAccess mapEntryAccess) {
        checkInstall(access, mapEntryAccess);
        access = mapEntryAccess;
    }

    public static MapEntryAccess get() {
        return access;
    }

    public Object getKey(Object entry) {
        return ((Map.Entry<?, ?>) entry).getKey();
    }

    public Object getValue(Object entry) {
        return ((Map.Entry<?, ?>) entry).getValue();
    }

}
