/*
 * Maps objects by identity without keeping them alive. Each stored key is a weak reference
 * registered with one queue. Every put and get first drains that queue and removes the entries
 * whose keys were collected.
 */
package valvirel.core.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A synchronized map with weak keys compared by identity. An entry goes away once its key is
 * collected.
 */
public class WeakIdentityMap<V> {
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    private final Map<Key, V> map = new HashMap<>();

    public synchronized void put(Object key, V value) {
        expunge();
        map.put(new Key(key, queue), value);
    }

    public synchronized V get(Object key) {
        expunge();
        // A lookup key needs no queue and is never stored, because hashing and equality use only
        // the referent's identity.
        return map.get(new Key(key, null));
    }

    private void expunge() {
        for (Object key; (key = queue.poll()) != null; ) {
            map.remove(key);
        }
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            // The hash is taken while the referent is alive, so a stale key can still be found and
            // removed after it is cleared.
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            Object referent = get();
            // Once cleared, a key equals only itself, which lets expunge remove the exact key it
            // polled.
            return referent != null && other instanceof Key && ((Key) other).get() == referent;
        }
    }
}
