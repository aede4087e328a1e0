/*
 * Signals a rule declaration that fails validation, with a message naming the offending part.
 */
package renlera.impl.core;

/**
 * Unchecked, so an invalid rule propagates without throws clauses.
 */
public class InvalidArmrRuleException extends RuntimeException {

    public InvalidArmrRuleException(String message) {
        super(message);
    }
}
