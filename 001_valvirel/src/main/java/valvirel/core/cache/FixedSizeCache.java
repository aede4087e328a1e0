/*
 * Remembers recently added values up to a fixed count, evicting in insertion order; add tells
 * whether a value is new.
 */
package valvirel.core.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of at most maxSize values; adding to a full set drops the oldest value. Not synchronized.
 */
public final class FixedSizeCache<T> {

    private final int maxSize;
    private final LinkedHashSet<T> values = new LinkedHashSet<T>();

    public FixedSizeCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * @return true when the value was not held yet and is now added
     */
    public boolean add(T value) {
        if (values.contains(value)) {
            return false;
        }
        // With maxSize 2, adding a, b and then c removes a. Adding a held value again returns
        // false earlier and leaves its age unchanged.
        if (values.size() >= maxSize) {
            Iterator<T> oldest = values.iterator();
            oldest.next();
            oldest.remove();
        }
        return values.add(value);
    }
}
