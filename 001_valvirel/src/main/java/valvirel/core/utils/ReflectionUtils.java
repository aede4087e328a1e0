/*
 * Finds JDK members by name at run time so code can use members the running JVM may lack. A failed
 * method lookup yields null, and the invoke helpers turn a null method or any failure into the
 * caller's default.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for JDK members that may be absent from the running JVM.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * @return the public no-argument method of the named class, or null when either is absent
     */
    public static Method getJvmMethod(String className, String methodName) {
        try {
            return Class.forName(className).getMethod(methodName);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * @return the method's long result, or defaultValue when the method is null or fails
     */
    public static long invokeLong(long defaultValue, Method method, Object receiver) {
        try {
            // The result is read as a Number, so boxed int or Long results both work. A
            // non-numeric result throws ClassCastException, which the RuntimeException branch
            // turns into the default.
            return method != null ? ((Number) method.invoke(receiver)).longValue() : defaultValue;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * @return the method's double result, or defaultValue when the method is null or fails
     */
    public static double invokeDouble(double defaultValue, Method method, Object receiver) {
        try {
            return method != null ? ((Number) method.invoke(receiver)).doubleValue() : defaultValue;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * @return the declared field, made accessible; fails when the JDK does not open its package
     */
    public static Field getDeclaredFieldUnsafe(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Any access failure here is unchecked, so it escapes even though only
        // NoSuchFieldException is declared.
        field.setAccessible(true);
        return field;
    }
}
