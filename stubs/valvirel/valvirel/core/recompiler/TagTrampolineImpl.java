// Stand-in for the recompiler's tag hooks (called only from rewritten classes).
package valvirel.core.recompiler;

public final class TagTrampolineImpl {
}
