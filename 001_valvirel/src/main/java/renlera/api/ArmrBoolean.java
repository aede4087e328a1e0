/*
 * Wraps a Java boolean as an ARMR value; valueOf maps each boolean to one of the two shared
 * instances and never creates a new object.
 */
package renlera.api;

/**
 * The two boolean values. Only TRUE and FALSE exist, so they may be compared with ==.
 */
public final class ArmrBoolean implements ArmrObject {

    public static final ArmrBoolean TRUE = new ArmrBoolean(true);
    public static final ArmrBoolean FALSE = new ArmrBoolean(false);

    private final boolean value;

    private ArmrBoolean(boolean value) {
        this.value = value;
    }

    /**
     * ArmrString.isEmpty and ArmrVersion build their results through this method.
     */
    public static ArmrBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean toBoolean() {
        return value;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
