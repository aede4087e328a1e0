/*
 * Signals an app that fails validation; the two-argument form keeps an underlying cause for the
 * stack trace.
 */
package renlera.impl.core;

/**
 * Unchecked, so an invalid app propagates without throws clauses.
 */
public class InvalidArmrAppException extends RuntimeException {

    public InvalidArmrAppException(String message) {
        super(message);
    }

    public InvalidArmrAppException(String message, Throwable cause) {
        super(message, cause);
    }
}
