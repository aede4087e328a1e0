// Stand-in for the recompiler's registry of hook implementations (trampolines). With no recompiler
// to call them, it registers nothing.
package valvirel.core.env;

public final class TrampolineLoader {

    public static void addRecompilerHooks(Object hooks) {
    }

    private TrampolineLoader() {
    }
}
