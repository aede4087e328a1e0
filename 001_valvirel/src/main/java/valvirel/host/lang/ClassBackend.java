/*
 * Filters the classes the host reports down to guest classes, and answers class-level questions
 * for the guest layer. The two listing methods get classes from the instrumentation API and pass
 * them through copySafeGuestClasses. That method keeps only what isSafeGuestClass accepts: kernel
 * classes, or application classes loaded by a ClassLoaderBackend. Other helpers map a class to its
 * loader backend, guest loader or container reference. They also force class initialization,
 * directly or through Class.forName depending on a startup flag, and reach attribute and
 * reflective data through utility classes.
 */
package valvirel.host.lang;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostInit;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.reflect.GuestReflectionFilter;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.utils.AttributeUtils;

@Inaccessible
public final class ClassBackend {

  public static Class[] getInitiatedGuestClasses(final ClassLoaderBackend loader) {
    Class[] allLoadedClasses = HostInit.getInstrumentationAPI().getInitiatedClasses((ClassLoader) loader);
    // The kernel class count only adds to the starting capacity; the list still grows if more
    // classes are kept.
    ArrayList guestClasses = new ArrayList(allLoadedClasses.length + KernelClassVerifier.getKernelClassCount());
    copySafeGuestClasses(allLoadedClasses, guestClasses);
    // Passing an array of the exact size gives a correctly typed Class[] instead of Object[].
    return (Class[]) guestClasses.toArray(new Class[guestClasses.size()]);
  }

  /**
   * @return filtered and correctly typed list of Class
   */
  public static Class[] getAllLoadedGuestClasses() {
    Class[] allLoadedClasses = HostInit.getInstrumentationAPI().getAllLoadedClasses();
    ArrayList guestClasses = new ArrayList(allLoadedClasses.length + KernelClassVerifier.getKernelClassCount());
    copySafeGuestClasses(allLoadedClasses, guestClasses);
    return (Class[]) guestClasses.toArray(new Class[guestClasses.size()]);
  }

  private static void copySafeGuestClasses(Class[] allLoadedClasses, ArrayList result) {
    // A null array from the instrumentation API yields an empty result rather than an exception.
    if (allLoadedClasses != null) {
      for (Class allLoadedClass : allLoadedClasses) {
        if (isSafeGuestClass(allLoadedClass)) result.add(allLoadedClass);
      }
    }
  }

  public static boolean isSafeGuestClass(final Class c) {
    // A null class is rejected. A kernel class passes whatever loader it has; anything else must
    // pass isApplicationClass.
    return (c != null) && (KernelClassVerifier.isKernelClass(c) || isApplicationClass(c));
  }

  public static boolean isNotArrayAndNotSythetic(Class c) {
    return c.isArray() == c.isSynthetic();
  }

  public static boolean isApplicationClass(Class c) {

    // An array class is judged by its innermost component type, so String[][] is judged as String.
    // A primitive array such as int[] reduces to int, which has a null loader and is therefore
    // rejected.
    while (c != null && c.isArray()) {
      c = c.getComponentType();
    }

    // Reached with null only when the argument itself was null.
    if (c == null) return false;

    ClassLoader cl = c.getClassLoader();
    // Classes from the bootstrap loader (null) or from any loader that is not a backend are not
    // application classes.
    if (!(cl instanceof ClassLoaderBackend)) {
      return false;
    }
    // Names reported by BootstrapClassLoader.isObnonexClass are rejected even when a backend
    // loaded them.
    if (BootstrapClassLoader.isObnonexClass(c.getName())) {
      return false;
    }
    // A class from an AnnotationClassLoader counts only if it is an annotation type.
    if (cl instanceof AnnotationClassLoader) {
      return c.isAnnotation();
    }
    return true;
  }

  private ClassBackend() {
    // Throwing here also stops construction through reflection.
    throw new AssertionError("ClassBackend cannot be instantiated");
  }

  // Reflection

  public static String getGenericSignature(final Class target) {
    return AttributeUtils.getGenericSignature(target);
  }

  public static byte[] getTypeAnnotationBytes(final Class target) {
    return AttributeUtils.getTypeAnnotationBytes(target);
  }

  // Class load and initialization

  public static Class forNameForPrimitiveArrayClass(final String name, final boolean initialize)
      throws ClassNotFoundException {

    // only names made of '[' followed by exactly one descriptor character are accepted
    boolean rejected = name == null || !name.startsWith("[");
    // Counts the leading '[' characters and requires exactly one character after them. For "[[I",
    // len is 3 and arrayDims is 2, so it is accepted. "[Ljava.lang.String;" has 1 dimension but
    // length 19, so it is rejected. "[[" has no element character and is rejected.
    if (!rejected) {
      int arrayDims = 0;
      int len = name.length();
      while (arrayDims < len && name.charAt(arrayDims) == '[') {
        arrayDims++;
      }
      rejected = arrayDims <= 0 || (len != arrayDims + 1);
    }

    if (rejected) {
      throw new ClassNotFoundException(name);
    } else {
      // A null loader asks the bootstrap loader, which resolves primitive array classes.
      return Class.forName(name, initialize, null);
    }
  }

  /**
   * Ensures the given Class is initialized.
   */
  public static void initializeClassForGuest(final Class clz) {
    UnsafeUtils.ensureClassInitialized(clz);
  }

  public static void forNameForInitialize(final Class clz) {
    // The flag is read once when the class initializes, so the path chosen cannot change at run
    // time.
    if (!USE_CLASS_FOR_NAME_INITIALIZE) {
      initializeClassForGuest(clz);
    } else {
      forNameForInitializeSlow(clz);
    }
  }

  private static void forNameForInitializeSlow(final Class clz) {
    Class c = null;
    try {
      // Runs static initialization through the class's own loader. The returned Class is then
      // compared by identity with the argument.
      c = Class.forName(clz.getName(), /*initialize*/true, clz.getClassLoader());

      if (c != clz) {
        // A mismatch, like a ClassNotFoundException below, is passed to the CLASSLOADING self-test
        // instead of being thrown to the caller.
        BuiltInSelfTest.CLASSLOADING.failIfEnabled("Not the same");
      }
    } catch (ClassNotFoundException ex) {
      BuiltInSelfTest.CLASSLOADING.failIfEnabled(ex);
    }
  }

  public static Object newInstanceForGuest(final Class clazz) throws InstantiationException, IllegalAccessException {
    return GuestReflectionFilter.newInstance(clazz);
  }

  public static Object getGuestLoaderFromGuestClass(Class clazz) {
    final ClassLoader theClassLoader = clazz.getClassLoader();
    // Returns null when the class was not loaded by a backend, including bootstrap classes.
    if (theClassLoader instanceof ClassLoaderBackend) {
      return ((ClassLoaderBackend) theClassLoader).getGuestClassLoader();
    } else {
      return null;
    }
  }

  /**
   * @param clazz the class in question
   * @return whether the class was loaded by a guest class loader backend
   */
  public static boolean isGuestClass(Class clazz) {
    return clazz != null && (clazz.getClassLoader() instanceof ClassLoaderBackend);
  }

  public static boolean isHostBootstrapClassNoNull(Class clazz) {
    return clazz.getClassLoader() == null;
  }

  public static boolean isCurrentThreadDefiningThisClass(Class clazz) {
    return ReentrantQueue.isCurrentThreadDefiningThisClass(clazz);
  }

  public static boolean isFromGivenJVC(Class clazz, ContainerReference jvcReference) {
    final ClassLoader theClassLoader = clazz.getClassLoader();
    if (theClassLoader instanceof ClassLoaderBackend) {
      ContainerReference ref = ((ClassLoaderBackend) theClassLoader).getContainerReference();
      // Compared by reference identity, not equals.
      return jvcReference == ref;
    }
    return false;
  }

  public static boolean isPossibleLunicoreClass(Class clazz) {
    return clazz.getClassLoader() == null;
  }

  @Deprecated
  public static ContainerReference getContainerReferenceFromClass(Class clazz) {
    final ClassLoaderBackend theClassLoaderBackend = getClassLoaderBackendFromClass(clazz);
    if (theClassLoaderBackend == null) {
      return null;
    }
    return theClassLoaderBackend.getContainerReference();
  }

  public static ClassLoaderBackend getClassLoaderBackendFromClass(Class clazz) {
    final ClassLoader theClassLoader = clazz.getClassLoader();
    // Bootstrap classes have a null loader and have no backend.
    if (theClassLoader == null) {
        return null;
    }
    if (theClassLoader instanceof ClassLoaderBackend) {
      return (ClassLoaderBackend) theClassLoader;
    }
    return null;
  }

  // reflective lookup, false when the target method is not available
  public static boolean hasStaticInitializer(Class<?> aClass) {
    // The MethodAccess is built on first use and kept in a static field for later calls.
    if (hasStaticInitializerMethodAccess == null) {
      hasStaticInitializerMethodAccess = new MethodAccess(BuiltInSelfTest.CLASSLOADING, "com/sun/corba/se/impl/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z");
    }
    // When the target method is not available, the answer is false rather than an error.
    if (hasStaticInitializerMethodAccess.isSupported()) {
      // The null receiver makes this a static call.
      return hasStaticInitializerMethodAccess.invokeBoolean(null, aClass);
    }
    return false;
  }

  private static MethodAccess hasStaticInitializerMethodAccess = null;

  /**
   * Read once at class initialization; it selects the path forNameForInitialize takes.
   */
  private static final boolean USE_CLASS_FOR_NAME_INITIALIZE = Flag.getBoolean("com.obnonex.UseClassForNameInitialize");

}
