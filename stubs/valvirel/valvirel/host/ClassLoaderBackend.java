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

  // The guest stand-in's classes (package guest) come from the guest's class path first, although
  // obnonex.jar on the bootstrap search holds them too, so that they see the guest's libraries.
  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (name.startsWith("guest.")) {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c != null) {
          return c;
        }
        try {
          return findClass(name);
        } catch (ClassNotFoundException e) {
          // not on the guest's class path
        }
      }
    }
    return super.loadClass(name, resolve);
  }

  public ClassLoader getGuestClassLoader() {
    return this;
  }

  public ContainerReference getContainerReference() {
    return containerReference;
  }
}
