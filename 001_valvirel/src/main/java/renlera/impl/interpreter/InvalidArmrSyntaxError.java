/*
 * Unchecked exception that carries only a message string.
 */
package renlera.impl.interpreter;

public class InvalidArmrSyntaxError extends RuntimeException {

    public InvalidArmrSyntaxError(String message) {
        super(message);
    }
}
