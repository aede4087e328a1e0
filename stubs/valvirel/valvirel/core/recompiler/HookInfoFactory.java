// Stand-in for the recompiler's table of the hooks a trampoline class declares.
package valvirel.core.recompiler;

public final class HookInfoFactory {

    private HookInfoFactory() {
    }

    /**
     * Reads the hooks of the trampoline class; with no recompiler there is nothing to read them for.
     */
    public static void loadHooks(Class<?> trampolineClass) {
    }
}
