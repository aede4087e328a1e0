// Stand-in for the container VM's bytecode recompiler, installed by the host environment.
package valvirel.core.recompiler;

public abstract class Recompiler {

    private static Recompiler installed;

    public static void install(Recompiler recompiler) {
        installed = recompiler;
    }
}
