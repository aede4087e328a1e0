// Stand-in for the recompiler's registry of hook implementations (trampolines). With no recompiler
// to call them, it only keeps them.
package valvirel.core.env;

import java.util.ArrayList;
import java.util.List;

public final class TrampolineLoader {

    private static final List<Object> HOOKS = new ArrayList<Object>();

    public static synchronized void addRecompilerHooks(Object hooks) {
        HOOKS.add(hooks);
    }

    private TrampolineLoader() {
    }
}
