// Stand-in for the bytecode recompiler's object tags: the recompiler gives every object a hidden
// tag slot; here the tags live in a weak identity map, so a tag goes with its object.
package valvirel.core.recompiler;

import valvirel.core.utils.WeakIdentityMap;

public final class TagAccessor {

    public static final class Tag {
        public Object reference;
    }

    private static final WeakIdentityMap<Tag> TAGS = new WeakIdentityMap<Tag>();

    private TagAccessor() {
    }

    /**
     * The tag of the object, made on first use.
     */
    public static synchronized Tag getTag(final Object object) {
        Tag tag = TAGS.get(object);
        if (tag == null) {
            tag = new Tag();
            TAGS.put(object, tag);
        }
        return tag;
    }
}
