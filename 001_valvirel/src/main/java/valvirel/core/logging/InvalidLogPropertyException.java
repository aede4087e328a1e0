/*
 * Checked exception carrying the validation message for a logging flag value.
 */
package valvirel.core.logging;

/**
 * A logging property given by the user has an invalid value.
 */
public class InvalidLogPropertyException extends Exception {
    public InvalidLogPropertyException(String message) {
        super(message);
    }
}
