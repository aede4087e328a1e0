// Stand-in for the String taint hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class CommonStringTrampolineImpl {
}
