// Stand-in for the container VM's bytecode recompiler, installed by the host environment.
package valvirel.core.recompiler;

public abstract class Recompiler {

    public static void install(Recompiler recompiler) {
    }
}
