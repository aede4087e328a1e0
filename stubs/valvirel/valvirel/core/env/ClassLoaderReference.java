// Stand-in for the container VM's reference to a guest class loader.
package valvirel.core.env;

public final class ClassLoaderReference {
}
