/*
 * Holds the keys of a sanitization rule and the two values that undetermined accepts.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrSanitizationConstants {
    public static final ArmrConstant SANITIZATION_KEY = new ArmrConstant("sanitization");
    public static final ArmrConstant UNDETERMINED_KEY = new ArmrConstant("undetermined");
    public static final ArmrConstant VALUES_KEY = new ArmrConstant("values");
    /**
     * The two values written after values:, not keys of their own.
     */
    public static final ArmrConstant SAFE = new ArmrConstant("safe");
    public static final ArmrConstant UNSAFE = new ArmrConstant("unsafe");

    private ArmrSanitizationConstants() {}
}
