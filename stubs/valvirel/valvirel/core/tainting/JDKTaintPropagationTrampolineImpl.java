// Stand-in for the JDK taint propagation hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class JDKTaintPropagationTrampolineImpl {
}
