// Stand-in for the container VM's guest system class loader: the container's guest class loader.
package valvirel.host;

import valvirel.host.jvc.Container;

public final class ProxyCallbackClassLoader {
  public static ClassLoader getSystemClassLoader() {
    return Container.instance().getClassLoader().getGuestClassLoader();
  }

  private ProxyCallbackClassLoader() {
  }
}
