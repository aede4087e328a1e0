/*
 * Wraps Java text as a quoted ARMR value and passes on to it the string operations that rule
 * checks need. Substring calls return new wrappers, and the original is never changed.
 */
package renlera.api;

/**
 * A quoted string value.
 */
public final class ArmrString implements ArmrObject {
    private final String value;

    public ArmrString(String value) {
        this.value = value;
    }

    public int length() {
        return value.length();
    }

    public boolean startsWith(ArmrString prefix) {
        // Compares against the prefix's text, so an empty prefix matches every string.
        return value.startsWith(prefix.value);
    }

    /**
     * Returns -1 when c is absent, as String.indexOf does.
     */
    public int indexOf(char c) {
        return value.indexOf(c);
    }

    public ArmrString substring(int begin) {
        return new ArmrString(value.substring(begin));
    }

    /**
     * begin is inclusive and end exclusive; indices out of range throw
     * StringIndexOutOfBoundsException.
     */
    public ArmrString substring(int begin, int end) {
        return new ArmrString(value.substring(begin, end));
    }

    public ArmrBoolean isEmpty() {
        // Returns the shared TRUE or FALSE, never a new boolean object.
        return ArmrBoolean.valueOf(value.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmrString && value.equals(((ArmrString) o).value);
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
