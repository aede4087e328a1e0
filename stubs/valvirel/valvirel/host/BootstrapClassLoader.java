// Stand-in for the container VM's bootstrap loader of obnonex classes. Here obnonex.jar is on the
// host's bootstrap search (obnonex.Container puts it there).
package valvirel.host;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.host.jvc.Container;

public final class BootstrapClassLoader {
  private static final String[] OBNONEX_PACKAGES = {"valvirel", "obnonex", "renlera", "drlvm"};

  private static final BootstrapClassLoader INSTANCE = new BootstrapClassLoader();

  public static BootstrapClassLoader getBootstrapClassLoader() {
    return INSTANCE;
  }

  public static boolean isObnonexClass(String className) {
    return isObnonex(className, '.');
  }

  public static boolean isObnonexSlashPackage(String slashClassName) {
    return isObnonex(slashClassName, '/');
  }

  private static boolean isObnonex(String name, char separator) {
    for (String p : OBNONEX_PACKAGES) {
      if (name.length() > p.length() && name.startsWith(p) && name.charAt(p.length()) == separator) {
        return true;
      }
    }
    return false;
  }

  // The jar that holds the obnonex classes; none when they are not loaded from a jar.
  public URL[] getURLs() {
    String url = BootstrapClassLoader.class.getResource("BootstrapClassLoader.class").toString();
    if (!url.startsWith("jar:")) {
      return new URL[0];
    }
    try {
      return new URL[] {new URL(url.substring("jar:".length(), url.lastIndexOf('!')))};
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  // Primordial until the container has booted its guest.
  public boolean isPrimordial() {
    Container container = Container.instance();
    return container == null || !container.isBooted();
  }

  private BootstrapClassLoader() {
  }
}
