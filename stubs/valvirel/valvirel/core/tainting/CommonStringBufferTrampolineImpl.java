// Stand-in for the StringBuffer taint hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class CommonStringBufferTrampolineImpl {
}
