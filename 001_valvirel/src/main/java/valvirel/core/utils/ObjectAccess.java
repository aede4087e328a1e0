/*
 * Tries once, at construction, to load a class by name and keeps either the class or what the
 * loading threw. allocateArray then either creates an array of that class or throws the exception
 * that MethodAccess.unsupported builds from the kept failure. Callers can check isSupported first
 * to avoid that exception.
 */
package valvirel.core.utils;

import java.lang.reflect.Array;

import valvirel.core.config.BuiltInSelfTest;

/**
 * A class named by its internal name, such as "sun/text/bidi/BidiBase", that may
 * be absent from the running JDK.
 */
public class ObjectAccess<T> {

    private final BuiltInSelfTest selfTest;
    private final String name;
    private final Class<?> type;
    /**
     * Holds whatever loading threw, or null when loading threw nothing, so the later error can
     * carry the original cause.
     */
    private final Throwable failure;

    public ObjectAccess(BuiltInSelfTest selfTest, String name) {
        this.selfTest = selfTest;
        this.name = name;
        Class<?> c = null;
        Throwable f = null;
        try {
            c = MethodAccess.loadClass(name);
        } catch (Throwable t) {
            f = t;
        }
        this.type = c;
        this.failure = f;
    }

    public boolean isSupported() {
        return type != null;
    }

    /**
     * @return a new array of this class with the given length
     */
    @SuppressWarnings("unchecked")
    public T[] allocateArray(int length) {
        if (type == null) {
            throw MethodAccess.unsupported(selfTest, name, failure);
        }
        return (T[]) Array.newInstance(type, length);
    }
}
