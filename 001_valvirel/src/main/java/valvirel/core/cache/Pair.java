/*
 * Holds a key and its value in final fields, so any thread that sees the Pair reference also sees
 * both fields set.
 */
package valvirel.core.cache;

/**
 * An immutable key and value, published together by one reference write.
 */
public final class Pair {

    public final Object keyRef;
    public final Object valueRef;

    public Pair(Object keyRef, Object valueRef) {
        this.keyRef = keyRef;
        this.valueRef = valueRef;
    }
}
