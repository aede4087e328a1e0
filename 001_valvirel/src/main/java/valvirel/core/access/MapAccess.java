/*
 * Works with java.util.Map values passed as Object, through the singleton installed by
 * Access.installAll; every method casts the argument and calls straight through.
 */
package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * java.util.Map for the traps; in agent mode the maps are plain casts.
 */
public class MapAccess extends Access {

    @KeepClassMember
    private static MapAccess access;

    public static void install(final MapAccess mapAccess) {
        checkInstall(access, mapAccess);
        access = mapAccess;
    }

    public static MapAccess get() {
        return access;
    }

    public boolean isEmpty(Object map) {
        return ((Map<?, ?>) map).isEmpty();
    }

    public Object newHashMap(int initialCapacity) {
        // initialCapacity goes to HashMap, which throws IllegalArgumentException when it is
        // negative.
        return new HashMap<Object, Object>(initialCapacity);
    }

    public int size(Object map) {
        return ((Map<?, ?>) map).size();
    }

    public Object entrySetIterator(Object map) {
        // The returned iterator can be stepped with IteratorAccess, and each entry it yields can
        // be read with MapEntryAccess.
        return ((Map<?, ?>) map).entrySet().iterator();
    }

    @SuppressWarnings("unchecked")
    public Object put(Object map, Object key, Object value) {
        // Returns the value previously stored under key, or null if there was none.
        return ((Map<Object, Object>) map).put(key, value);
    }

}
