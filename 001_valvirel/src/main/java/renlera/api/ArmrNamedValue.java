/*
 * Pairs a constant name with any value. Equality and hashing cover both parts, and the value may
 * be null.
 */
package renlera.api;

import java.util.Objects;

/**
 * A name: value pair of a parameter list or a dictionary.
 */
public final class ArmrNamedValue implements ArmrObject {
    private final ArmrConstant name;
    private final ArmrObject value;

    public ArmrNamedValue(ArmrConstant name, ArmrObject value) {
        this.name = name;
        this.value = value;
    }

    public ArmrConstant getName() {
        return name;
    }

    public ArmrObject getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArmrNamedValue)) return false;
        ArmrNamedValue that = (ArmrNamedValue) o;
        // The name is dereferenced directly, so it must not be null here; Objects.equals lets the
        // value be null on both sides.
        return name.equals(that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        // Prints in the ARMR form name: value, e.g. severity: 7.
        return name + ": " + value;
    }
}
