/*
 * Resolves the constructor once, when the object is built, and keeps either the constructor or the
 * failure. newInstance then uses the one or reports the other through MethodAccess.unsupported.
 */
package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Calls a constructor named by a descriptor such as "java/net/PlainSocketImpl.&lt;init&gt;(Z)V",
 * private ones included; unsupported when missing or denied, as in MethodAccess.
 */
public class ConstructorAccess {

    private final BuiltInSelfTest selfTest;
    private final String descriptor;
    private final Constructor<?> constructor;
    private final Throwable failure;

    public ConstructorAccess(BuiltInSelfTest selfTest, String descriptor) {
        this.selfTest = selfTest;
        this.descriptor = descriptor;
        Constructor<?> c = null;
        Throwable f = null;
        try {
            // The owner is the text before the last '.' ahead of '(', e.g.
            // "java/net/PlainSocketImpl"; the parameter types come from the same descriptor,
            // through the owner's loader.
            Class<?> owner = MethodAccess.loadClass(descriptor.substring(0, descriptor.lastIndexOf('.', descriptor.indexOf('('))));
            c = owner.getDeclaredConstructor(MethodAccess.parameterTypes(descriptor, owner.getClassLoader()));
            c.setAccessible(true);
        } catch (Throwable t) {
            c = null;
            f = t;
        }
        this.constructor = c;
        this.failure = f;
    }

    public boolean isSupported() {
        return constructor != null;
    }

    public Object newInstance(Object... args) {
        if (constructor == null) {
            throw MethodAccess.unsupported(selfTest, descriptor, failure);
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw MethodAccess.unsupported(selfTest, descriptor, e);
        }
    }
}
