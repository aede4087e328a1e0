/*
 * Holds the keys of a filesystem rule and the two traversal options as shared constants.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrFileSystemConstants {
    public static final ArmrConstant FILESYSTEM_KEY = new ArmrConstant("filesystem");
    public static final ArmrConstant READ_KEY = new ArmrConstant("read");
    public static final ArmrConstant WRITE_KEY = new ArmrConstant("write");
    public static final ArmrConstant TRAVERSAL_KEY = new ArmrConstant("traversal");
    /**
     * These are values written inside traversal(...), not keys of their own, and a rule may give
     * one or both of them.
     */
    public static final ArmrConstant RELATIVE = new ArmrConstant("relative");
    public static final ArmrConstant ABSOLUTE = new ArmrConstant("absolute");

    private ArmrFileSystemConstants() {}
}
