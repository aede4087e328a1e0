// Stand-in for the recompiler's in-memory file manager that compiles ARMR patch rules.
package valvirel.core.armr.patch;

public final class JavacFileManager {

    // The bytes of one compiled class.
    public static final class GeneratedClassBuffer {
    }
}
