/*
 * Checked failure for a rule that cannot be loaded; the two-argument form keeps the underlying
 * cause.
 */
package valvirel.core.jaf;

/**
 * A rule that cannot be loaded: a bad parameter, an action its type does not take, or a
 * duplicate.
 */
public class InvalidRuleException extends Exception {

    public InvalidRuleException(String message) {
        super(message);
    }

    public InvalidRuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
