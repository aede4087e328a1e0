/*
 * Holds a bare name and compares it by its text. Two constants with the same text are equal and
 * hash alike, so they can be map keys and can match the names the enums hold.
 */
package renlera.api;

/**
 * An unquoted name, such as a key, an OS name or ARMR/2.3.
 */
public final class ArmrConstant implements ArmrObject {
    private final String value;

    public ArmrConstant(String value) {
        this.value = value;
    }

    /**
     * Gives the same text as a quoted string value, as a new object on each call.
     */
    public ArmrString asArmrString() {
        return new ArmrString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrConstant && value.equals(((ArmrConstant) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
