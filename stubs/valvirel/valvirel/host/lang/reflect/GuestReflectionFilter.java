// Stand-in for the container VM's filter on guest reflection: Class.newInstance for the guest.
package valvirel.host.lang.reflect;

import java.lang.reflect.InvocationTargetException;

public final class GuestReflectionFilter {
  public static Object newInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (NoSuchMethodException e) {
      throw new InstantiationException(clazz.getName());
    } catch (InvocationTargetException e) {
      // Unlike Class.newInstance, which rethrows the constructor's own exception, this wraps its
      // cause as InstantiationException.
      throw new InstantiationException(String.valueOf(e.getCause()));
    }
  }

  private GuestReflectionFilter() {
  }
}
