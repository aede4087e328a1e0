// Stand-in for the String constructor taint hooks, called only from classes the recompiler rewrites.
package valvirel.core.tainting;

public final class CommonStringConstructorTrampolineImpl {
}
