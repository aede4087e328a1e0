// Stand-in for the container VM's class loader support, installed by the host environment.
package valvirel.core.env;

public abstract class ClassLoaderSupport {

    public static void install(ClassLoaderSupport support) {
    }
}
