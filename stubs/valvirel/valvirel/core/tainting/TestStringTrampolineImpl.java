// Stand-in for the String taint test hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class TestStringTrampolineImpl {
}
