// Stand-in for the container VM's native agent support, installed by the host environment.
package valvirel.core.env;

public abstract class NativeAgentSupport {

    public static void install(NativeAgentSupport support) {
    }
}
