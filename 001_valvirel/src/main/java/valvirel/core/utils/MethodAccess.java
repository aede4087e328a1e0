/*
 * Resolves a declared method from its descriptor once, in the constructor, and keeps either the
 * method or the failure. The static helpers turn descriptors into classes and back: loadClass and
 * parameterTypes serve the lookup, and descriptorOf serves the return type check. FieldAccess,
 * ConstructorAccess and MegamorphicMethod use the same helpers. Every failure path goes through
 * unsupported, so a configured self test can react to each one.
 */
package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Calls a method named by a descriptor such as "java/net/Socket.createImpl(Z)V", private
 * members included. When the method is missing or the JDK denies access, the access is
 * unsupported: isSupported() is false and invoking it throws what the self test returns.
 * Exceptions thrown by the method itself reach the caller unchanged.
 */
public class MethodAccess<T> {

    public static final Object[] EMPTY_ARGS = new Object[0];

    private final BuiltInSelfTest selfTest;
    private final String descriptor;
    private final Method method;
    private final Throwable failure;

    public MethodAccess(String descriptor) {
        this(null, descriptor);
    }

    public MethodAccess(BuiltInSelfTest selfTest, String descriptor) {
        this.selfTest = selfTest;
        this.descriptor = descriptor;
        Method m = null;
        Throwable f = null;
        try {
            int paren = descriptor.indexOf('(');
            // The method name lies between the last '.' before '(' and the '(' itself, e.g.
            // "java/net/Socket" and "createImpl".
            int dot = descriptor.lastIndexOf('.', paren);
            Class<?> owner = loadClass(descriptor.substring(0, dot));
            // getDeclaredMethod finds only methods that the owner itself declares, not inherited
            // ones, and it matches the name and parameters only.
            m = owner.getDeclaredMethod(descriptor.substring(dot + 1, paren), parameterTypes(descriptor, owner.getClassLoader()));
            String ret = descriptor.substring(descriptor.indexOf(')') + 1);
            // The return type is checked here because the lookup ignores it; a mismatch is treated
            // as a missing method.
            if (!descriptorOf(m.getReturnType()).equals(ret)) {
                throw new NoSuchMethodException(descriptor);
            }
            m.setAccessible(true);
        } catch (Throwable t) {
            m = null;
            f = t;
        }
        this.method = m;
        this.failure = f;
    }

    /**
     * @return the first supported access to nameDesc (e.g. "getId()J") among the owners, else the last one tried
     */
    public static <T> MethodAccess<T> getMethodAccess(BuiltInSelfTest selfTest, String nameDesc, String... owners) {
        // With no owners the loop never runs and null is returned.
        MethodAccess<T> access = null;
        for (String owner : owners) {
            access = new MethodAccess<T>(selfTest, owner + "." + nameDesc);
            if (access.isSupported()) {
                break;
            }
        }
        return access;
    }

    public boolean isSupported() {
        return method != null;
    }

    public boolean isStatic() {
        return method != null && Modifier.isStatic(method.getModifiers());
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        if (method == null) {
            throw unsupported(selfTest, descriptor, failure);
        }
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (IllegalAccessException e) {
            throw unsupported(selfTest, descriptor, e);
        }
    }

    public T invokeStatic(Object... args) {
        return invoke(null, args);
    }

    public boolean invokeBoolean(Object receiver, Object... args) {
        // These casts unbox the result: a method returning another type fails with
        // ClassCastException, and a null result fails with NullPointerException.
        return (Boolean) invoke(receiver, args);
    }

    public byte invokeByte(Object receiver, Object... args) {
        return (Byte) invoke(receiver, args);
    }

    public int invokeInt(Object receiver, Object... args) {
        return (Integer) invoke(receiver, args);
    }

    public long invokeLong(Object receiver, Object... args) {
        return (Long) invoke(receiver, args);
    }

    public String invokeString(Object receiver, Object... args) {
        return (String) invoke(receiver, args);
    }

    /**
     * The exception to throw for an unsupported access; halts the JVM first when the self test is enabled.
     */
    static RuntimeException unsupported(BuiltInSelfTest selfTest, String descriptor, Throwable cause) {
        // The exception is returned, not thrown, so each caller throws it itself and the branch
        // ends there. Without a cause, the descriptor is handed to the self test in its place.
        if (selfTest != null) {
            return selfTest.failIfEnabled(cause != null ? cause : descriptor, descriptor);
        }
        return new UnsupportedOperationException(descriptor, cause);
    }

    /**
     * Loads a class by its internal name ("java/lang/String") or array descriptor, without initializing it.
     */
    static Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, MethodAccess.class.getClassLoader());
    }

    static Class<?> loadClass(String name, ClassLoader loader) throws ClassNotFoundException {
        // false skips static initialization. Array descriptors work too: "[Ljava/lang/String;"
        // becomes "[Ljava.lang.String;", a name that Class.forName accepts.
        return Class.forName(name.replace('/', '.'), false, loader);
    }

    /**
     * The parameter types of a method descriptor "...(params)ret".
     */
    static Class<?>[] parameterTypes(String descriptor, ClassLoader loader) throws ClassNotFoundException {
        List<Class<?>> types = new ArrayList<Class<?>>();
        int i = descriptor.indexOf('(') + 1;
        // Trace for "(I[Ljava/lang/String;Z)V": 'I' takes one character; at '[' the brackets are
        // skipped and the 'L' type runs to ';', giving "[Ljava/lang/String;"; then comes 'Z', and
        // the loop stops at ')'.
        while (descriptor.charAt(i) != ')') {
            int start = i;
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            // A class type ends after its ';'; any other type is one character long.
            i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
            types.add(typeOf(descriptor.substring(start, i), loader));
        }
        return types.toArray(new Class<?>[0]);
    }

    /**
     * The descriptor of a type, e.g. "I", "[I" or "Ljava/lang/String;".
     */
    static String descriptorOf(Class<?> type) {
        // Arrays recurse on the component type, e.g. int[][] gives "[[I".
        if (type.isArray()) return "[" + descriptorOf(type.getComponentType());
        if (type == boolean.class) return "Z";
        if (type == byte.class) return "B";
        if (type == char.class) return "C";
        if (type == short.class) return "S";
        if (type == int.class) return "I";
        if (type == long.class) return "J";
        if (type == float.class) return "F";
        if (type == double.class) return "D";
        if (type == void.class) return "V";
        return "L" + type.getName().replace('.', '/') + ";";
    }

    private static Class<?> typeOf(String type, ClassLoader loader) throws ClassNotFoundException {
        switch (type.charAt(0)) {
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'C': return char.class;
            case 'S': return short.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'F': return float.class;
            case 'D': return double.class;
            // A class type drops the leading 'L' and the trailing ';'; anything else that reaches
            // the default case is an array descriptor, loaded whole.
            case 'L': return loadClass(type.substring(1, type.length() - 1), loader);
            default:  return loadClass(type, loader);
        }
    }
}
