/*
 * Wraps a cached result so that a null result can still be stored.
 */
package valvirel.core.cache;

/**
 * A cached value, null included, so that a null reference means "not computed yet".
 */
public final class Item {

    public final Object value;

    public Item(Object value) {
        this.value = value;
    }
}
