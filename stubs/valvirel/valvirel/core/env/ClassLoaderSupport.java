// Stand-in for the container VM's class loader support, installed by the host environment.
package valvirel.core.env;

public abstract class ClassLoaderSupport {

    private static ClassLoaderSupport installed;

    public static void install(ClassLoaderSupport support) {
        installed = support;
    }
}
