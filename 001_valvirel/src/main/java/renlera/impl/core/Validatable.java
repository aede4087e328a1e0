/*
 * Generic over the result, such as a rule builder, and the exception validation throws.
 */
package renlera.impl.core;

/**
 * Checks what was declared and returns what to build from it.
 */
public interface Validatable<T, E extends Exception> {

    T validate() throws E;
}
