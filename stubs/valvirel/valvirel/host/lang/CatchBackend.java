// Stand-in for the container VM's translation of host exceptions for the guest: the guest runs on
// the host JDK here, so its exceptions are its own already.
package valvirel.host.lang;

import java.lang.reflect.InvocationTargetException;

public final class CatchBackend {
  public static InvocationTargetException decodeInvocationTargetException(InvocationTargetException e, Class<?> caller) {
    return e;
  }

  private CatchBackend() {
  }
}
