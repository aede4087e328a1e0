// Stand-in for the container VM's guest class loader: the guest's class path over the host JDK's
// platform loader.
package valvirel.host;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.host.jvc.ContainerReference;

public class ClassLoaderBackend extends URLClassLoader {
  private final ContainerReference containerReference;

  public ClassLoaderBackend(URL[] classpath, ContainerReference containerReference) {
    super(classpath, ClassLoader.getPlatformClassLoader());
    this.containerReference = containerReference;
  }

  public ClassLoader getGuestClassLoader() {
    return this;
  }

  public ContainerReference getContainerReference() {
    return containerReference;
  }
}
