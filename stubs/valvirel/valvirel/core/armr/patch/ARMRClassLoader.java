// Stand-in for the recompiler's loader of the classes compiled from ARMR patch rules.
package valvirel.core.armr.patch;

public abstract class ARMRClassLoader extends ClassLoader {
}
