/*
 * Looks the field up once, in the constructor, and keeps either the field or the failure. Every
 * read and write goes through field(), which throws the unsupported exception when the lookup
 * failed. Callers can test isSupported() first to avoid that.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Reads and writes a field named by a descriptor such as "java/net/Socket.impl", private ones
 * included (null receiver for static fields); unsupported when missing or denied, as in MethodAccess.
 */
public class FieldAccess<T> {

    private final BuiltInSelfTest selfTest;
    private final String descriptor;
    private final Field field;
    private final Throwable failure;

    public FieldAccess(String descriptor) {
        this(null, descriptor);
    }

    public FieldAccess(BuiltInSelfTest selfTest, String descriptor) {
        this.selfTest = selfTest;
        this.descriptor = descriptor;
        Field fld = null;
        Throwable f = null;
        try {
            // The last '.' splits the class from the field, e.g. "java/net/Socket" and "impl".
            int dot = descriptor.lastIndexOf('.');
            fld = MethodAccess.loadClass(descriptor.substring(0, dot)).getDeclaredField(descriptor.substring(dot + 1));
            fld.setAccessible(true);
        } catch (Throwable t) {
            fld = null;
            f = t;
        }
        this.field = fld;
        this.failure = f;
    }

    public boolean isSupported() {
        return field != null;
    }

    @SuppressWarnings("unchecked")
    public T getObject(Object receiver) {
        try {
            // Field.get boxes a primitive value, which getInt, getShort and getByte then narrow
            // through Number; a non-numeric field makes them throw ClassCastException.
            return (T) field().get(receiver);
        } catch (IllegalAccessException e) {
            throw MethodAccess.unsupported(selfTest, descriptor, e);
        }
    }

    public void setObject(Object receiver, Object value) {
        try {
            // Field.set unboxes a wrapper value for a primitive field; a value of the wrong type
            // throws IllegalArgumentException, which is not turned into unsupported.
            field().set(receiver, value);
        } catch (IllegalAccessException e) {
            throw MethodAccess.unsupported(selfTest, descriptor, e);
        }
    }

    public int getInt(Object receiver) {
        return ((Number) getObject(receiver)).intValue();
    }

    public short getShort(Object receiver) {
        return ((Number) getObject(receiver)).shortValue();
    }

    public byte getByte(Object receiver) {
        return ((Number) getObject(receiver)).byteValue();
    }

    private Field field() {
        if (field == null) {
            throw MethodAccess.unsupported(selfTest, descriptor, failure);
        }
        return field;
    }
}
