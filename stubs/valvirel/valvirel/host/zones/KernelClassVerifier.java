// Stand-in for the container VM's table of kernel classes (the JDK classes the guest shares with
// the host): here the classes of the host JDK's bootstrap and platform loaders.
package valvirel.host.zones;

import valvirel.host.BootstrapClassLoader;

public final class KernelClassVerifier {
  // No table is kept.
  public static int getKernelClassCount() {
    return 0;
  }

  public static boolean isKernelClass(Class<?> c) {
    ClassLoader loader = c.getClassLoader();
    return (loader == null || loader == ClassLoader.getPlatformClassLoader()) && !BootstrapClassLoader.isObnonexClass(c.getName());
  }

  private KernelClassVerifier() {
  }
}
