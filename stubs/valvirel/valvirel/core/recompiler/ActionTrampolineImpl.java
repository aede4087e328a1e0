// Stand-in for the recompiler's action hooks (called only from rewritten classes).
package valvirel.core.recompiler;

public final class ActionTrampolineImpl {
}
