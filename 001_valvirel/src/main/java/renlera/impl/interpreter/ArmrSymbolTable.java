/*
 * Plain LinkedHashMap subclass with no members of its own; the map keeps insertion order.
 */
package renlera.impl.interpreter;

import java.util.LinkedHashMap;

/**
 * The declarations of one rule in written order; the first key names the rule type.
 */
public class ArmrSymbolTable<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
