// Stand-in for the container VM's reader of class file attributes that the host JDK keeps from
// the guest; the class files are not read here, so there are none.
package valvirel.host.zones.utils;

public final class AttributeUtils {
  public static String getGenericSignature(Class<?> target) {
    return null;
  }

  public static byte[] getTypeAnnotationBytes(Class<?> target) {
    return null;
  }

  private AttributeUtils() {
  }
}
