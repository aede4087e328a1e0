/*
 * Splits the descriptor once into owner name, method name and parameter part. On first use for a
 * receiver class, it searches that class's supertypes for the owner and the public methods for a
 * match, and caches both answers in a ClassValue. isInstanceOf and invoke read the same cache, so
 * each receiver class is resolved only once.
 */
package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Calls a method named by a descriptor such as
 * "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;" on receivers
 * of any class, without the owner type at compile time. The method is resolved on each receiver's
 * class, preferring the owner type found among its supertypes, and cached per class.
 */
public class MegamorphicMethod {

    private final BuiltInSelfTest selfTest;
    private final String descriptor;
    private final String ownerName;
    private final String name;
    private final String parameters;
    /**
     * Loaded only when a loader is given and the load succeeds; while it is null, the owner is
     * matched by name.
     */
    private Class<?> owner;

    /**
     * Per receiver class: { Boolean instance of the owner, Method or null }.
     */
    private final ClassValue<Object[]> resolved = new ClassValue<Object[]>() {
        @Override
        protected Object[] computeValue(Class<?> type) {
            Class<?> ownerType = findOwner(type);
            // When the owner is not among the supertypes, the method is still searched on the
            // receiver's own class, so a matching name and parameter list are enough.
            return new Object[] { ownerType != null, findMethod(ownerType != null ? ownerType : type) };
        }
    };

    public MegamorphicMethod(String descriptor) {
        this(null, null, descriptor);
    }

    /**
     * The owner is loaded up front from the given loader when it can be.
     */
    public MegamorphicMethod(BuiltInSelfTest selfTest, ClassLoader loader, String descriptor) {
        this.selfTest = selfTest;
        this.descriptor = descriptor;
        int paren = descriptor.indexOf('(');
        int dot = descriptor.lastIndexOf('.', paren);
        this.ownerName = descriptor.substring(0, dot).replace('/', '.');
        this.name = descriptor.substring(dot + 1, paren);
        // Only the part in parentheses is kept, e.g. "(Ljava/lang/String;)"; the return type is
        // never compared.
        this.parameters = descriptor.substring(paren, descriptor.indexOf(')') + 1);
        if (loader != null) {
            try {
                owner = Class.forName(ownerName, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                owner = null;
            }
        }
    }

    /**
     * @return whether the object's class is, extends or implements the owner type
     */
    public boolean isInstanceOf(Object o) {
        return o != null && (Boolean) resolved.get(o.getClass())[0];
    }

    public Object invoke(Object receiver, Object... args) {
        // A null receiver fails here with a NullPointerException from getClass.
        Method m = (Method) resolved.get(receiver.getClass())[1];
        if (m == null) {
            // The receiver's class name is added because the lookup failed for that class only.
            throw MethodAccess.unsupported(selfTest, descriptor + " on " + receiver.getClass().getName(), null);
        }
        try {
            return m.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (IllegalAccessException e) {
            throw MethodAccess.unsupported(selfTest, descriptor, e);
        }
    }

    public String invokeString(Object receiver, Object... args) {
        return (String) invoke(receiver, args);
    }

    public int invokeInt(Object receiver, Object... args) {
        return (Integer) invoke(receiver, args);
    }

    private Class<?> findOwner(Class<?> type) {
        if (type == null) {
            return null;
        }
        // Compares by identity when the owner was loaded, so a class of the same name from another
        // loader does not match; otherwise it compares by name.
        if (owner != null ? type == owner : type.getName().equals(ownerName)) {
            return type;
        }
        // The search is depth first: the superclass chain comes first, then each interface until
        // one matches.
        Class<?> found = findOwner(type.getSuperclass());
        for (Class<?> i : type.getInterfaces()) {
            if (found == null) {
                found = findOwner(i);
            }
        }
        return found;
    }

    private Method findMethod(Class<?> type) {
        // getMethods lists only public methods, inherited ones included.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && parametersOf(m).equals(parameters)) {
                try {
                    m.setAccessible(true);
                } catch (RuntimeException e) {
                    // a public method of a public type is callable as it is
                }
                return m;
            }
        }
        return null;
    }

    private static String parametersOf(Method m) {
        // Builds the same form as parameters, e.g. "(Ljava/lang/String;)", so the two can be
        // compared as strings.
        StringBuilder sb = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) {
            sb.append(MethodAccess.descriptorOf(p));
        }
        return sb.append(')').toString();
    }
}
