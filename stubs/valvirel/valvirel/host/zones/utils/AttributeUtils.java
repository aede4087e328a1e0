// Stand-in for the container VM's reader of class file attributes that the host JDK keeps from
// the guest. Under this stand-in the guest's classes are host classes, which keep their generic
// signature and type annotations: the host JDK hands them on.
package valvirel.host.zones.utils;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public final class AttributeUtils {
  private static final MethodAccess<String> GENERIC_SIGNATURE =
      new MethodAccess<String>(BuiltInSelfTest.REFLECTION, "java/lang/Class.getGenericSignature0()Ljava/lang/String;");
  private static final MethodAccess<byte[]> TYPE_ANNOTATIONS =
      new MethodAccess<byte[]>(BuiltInSelfTest.REFLECTION, "java/lang/Class.getRawTypeAnnotations()[B");

  public static String getGenericSignature(Class<?> target) {
    return GENERIC_SIGNATURE.invoke(target);
  }

  public static byte[] getTypeAnnotationBytes(Class<?> target) {
    return TYPE_ANNOTATIONS.invoke(target);
  }

  private AttributeUtils() {
  }
}
