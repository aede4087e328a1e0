// Stand-in for the StringBuilder taint hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class CommonStringBuilderTrampolineImpl {
}
