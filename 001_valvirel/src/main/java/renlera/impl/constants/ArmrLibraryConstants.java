/*
 * Holds the keys of a library rule, the rule key and load, as shared constants.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrLibraryConstants {
    public static final ArmrConstant LIBRARY_KEY = new ArmrConstant("library");
    public static final ArmrConstant LOAD_KEY = new ArmrConstant("load");

    private ArmrLibraryConstants() {}
}
