/*
 * Holds an undetermined sanitization result that carries one safe/unsafe flag, with value equality
 * and a hash cached at construction from that flag.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.utils.ObjectUtils;

public class ArmrUndeterminedImpl implements ArmrUndetermined {
    private final int hashCode;
    private final ArmrBoolean isSafe;

    public ArmrUndeterminedImpl(ArmrBoolean isSafe) {
        this.isSafe = isSafe;
        // The hash depends only on the flag, which matches equals, since equals compares only the
        // flag.
        this.hashCode = ObjectUtils.hash(this.isSafe);
    }

    public ArmrBoolean isSafe() {
        return isSafe;
    }

    @Override
    public String toString() {
        // Example: a true flag gives a tab, then undetermined(values: safe), then the line
        // separator.
        final String values = isSafe().toBoolean() ? "safe" : "unsafe";
        return "\tundetermined(values: " + values + ')' + ArmrObject.LINE_SEPARATOR;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // instanceof also returns false for null, so equals(null) is false.
        if (!(obj instanceof ArmrUndeterminedImpl)) return false;

        ArmrUndeterminedImpl that = (ArmrUndeterminedImpl) obj;

        return this.isSafe.equals(that.isSafe);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
