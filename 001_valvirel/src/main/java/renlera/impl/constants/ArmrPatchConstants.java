/*
 * Holds the keys of a patch rule and the one code language it names.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrPatchConstants {
    public static final ArmrConstant PATCH_KEY = new ArmrConstant("patch");
    public static final ArmrConstant FUNCTION_KEY = new ArmrConstant("function");
    public static final ArmrConstant CHECKSUMS_KEY = new ArmrConstant("checksums");
    public static final ArmrConstant OCCURRENCES_KEY = new ArmrConstant("occurrences");
    /**
     * Same text as ArmrMarshalConstants.JAVA, so the two compare equal although they are separate
     * objects.
     */
    public static final ArmrConstant JAVA_LANGUAGE = new ArmrConstant("java");

    private ArmrPatchConstants() {}
}
