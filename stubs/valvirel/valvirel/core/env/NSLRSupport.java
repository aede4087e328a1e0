// Stand-in for the container VM's class name relocation support, installed by the host environment.
package valvirel.core.env;

public abstract class NSLRSupport {

    public static void install(NSLRSupport support) {
    }
}
