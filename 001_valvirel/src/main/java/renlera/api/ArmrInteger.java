/*
 * Wraps an int as an ARMR value with value-based equality; the hash is the int itself.
 */
package renlera.api;

public final class ArmrInteger implements ArmrObject {

    /**
     * These are shared instances, while any other value is a new object, so compare with equals,
     * not ==. ArmrAppBuilder's app reports ONE as its version.
     */
    public static final ArmrInteger ONE = new ArmrInteger(1);
    public static final ArmrInteger TWO = new ArmrInteger(2);
    public static final ArmrInteger FOUR = new ArmrInteger(4);

    private final int value;

    public ArmrInteger(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public boolean isLessThan(ArmrInteger other) {
        return value < other.value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrInteger && value == ((ArmrInteger) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
