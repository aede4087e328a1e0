/*
 * Binds sun.misc.Unsafe and its methods by reflection once, during class initialization. Every
 * public call then goes through one invoker that unwraps the exception the target threw. If
 * binding fails, the first use of the class fails with ExceptionInInitializerError and later uses
 * fail with NoClassDefFoundError.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The few sun.misc.Unsafe operations the agent needs, reached by reflection (module jdk.unsupported).
 */
public final class UnsafeUtils {

    private static final Object UNSAFE;
    private static final Method ALLOCATE_INSTANCE;
    private static final Method ENSURE_CLASS_INITIALIZED;
    private static final Method PUT_OBJECT;
    private static final Method STATIC_FIELD_BASE;
    private static final Method STATIC_FIELD_OFFSET;

    static {
        try {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = type.getDeclaredField("theUnsafe");
            // theUnsafe is a private static field holding the singleton, so it must be made
            // accessible before get(null) can read it.
            theUnsafe.setAccessible(true);
            UNSAFE = theUnsafe.get(null);
            ALLOCATE_INSTANCE = type.getMethod("allocateInstance", Class.class);
            ENSURE_CLASS_INITIALIZED = type.getMethod("ensureClassInitialized", Class.class);
            PUT_OBJECT = type.getMethod("putObject", Object.class, long.class, Object.class);
            STATIC_FIELD_BASE = type.getMethod("staticFieldBase", Field.class);
            STATIC_FIELD_OFFSET = type.getMethod("staticFieldOffset", Field.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeUtils() {
    }

    /**
     * @return a new instance of the class whose constructors have not run
     */
    public static Object allocateInstance(Class<?> type) {
        // The object has only default field values, so any field a caller relies on must be filled
        // in afterwards.
        return call(ALLOCATE_INSTANCE, type);
    }

    public static void ensureClassInitialized(Class<?> type) {
        call(ENSURE_CLASS_INITIALIZED, type);
    }

    public static void putObject(Object base, long offset, Object value) {
        // To write a static field, the base must come from staticFieldBase and the offset from
        // staticFieldOffset, both taken from the same Field.
        call(PUT_OBJECT, base, offset, value);
    }

    public static Object staticFieldBase(Field field) {
        return call(STATIC_FIELD_BASE, field);
    }

    public static long staticFieldOffset(Field field) {
        // Reflection boxes the long result, so it is unboxed from a Long.
        return (Long) call(STATIC_FIELD_OFFSET, field);
    }

    private static Object call(Method method, Object... args) {
        try {
            return method.invoke(UNSAFE, args);
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown as it is, so callers see what Unsafe threw
            // and not an InvocationTargetException.
            throw ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException(method.getName(), e);
        }
    }
}
