// Stand-in for the container VM's native agent support, installed by the host environment.
package valvirel.core.env;

public abstract class NativeAgentSupport {

    private static NativeAgentSupport installed;

    public static void install(NativeAgentSupport support) {
        installed = support;
    }
}
