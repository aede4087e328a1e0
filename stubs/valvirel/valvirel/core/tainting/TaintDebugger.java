// Stand-in for the recompiler's taint debugging switches.
package valvirel.core.tainting;

public final class TaintDebugger {

    public static final boolean TEST_TAINTING = false;

    private TaintDebugger() {
    }
}
