// Stand-in for the bytecode recompiler's object tags: the recompiler gives every object a hidden
// tag slot; here the tags live in a weak identity map, so a tag goes with its object.
package valvirel.core.recompiler;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class TagAccessor {

    public static final class Tag {
        public Object reference;
    }

    private static final HashMap<Key, Tag> TAGS = new HashMap<>();
    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();

    private TagAccessor() {
    }

    /**
     * The tag of the object, made on first use.
     */
    public static synchronized Tag getTag(final Object object) {
        for (Object k; (k = QUEUE.poll()) != null; ) {
            TAGS.remove(k);
        }
        return TAGS.computeIfAbsent(new Key(object, QUEUE), k -> new Tag());
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(final Object object, final ReferenceQueue<Object> queue) {
            super(object, queue);
            hash = System.identityHashCode(object);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(final Object o) {
            return o == this || (o instanceof Key && get() != null && ((Key) o).get() == get());
        }
    }
}
