/*
 * Wraps a float as an ARMR value.
 */
package renlera.api;

public final class ArmrFloat implements ArmrObject {
    private final float value;

    public ArmrFloat(float value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Float.compare makes NaN equal to itself and tells 0.0 from -0.0, which == would not, so
        // equals agrees with Float.hashCode.
        return o instanceof ArmrFloat && Float.compare(value, ((ArmrFloat) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
