// Stand-in for the recompiler's hooks of ARMR patch rules (called only from rewritten classes).
package valvirel.core.armr.patch;

public final class PatchTrampolineImpl {
}
