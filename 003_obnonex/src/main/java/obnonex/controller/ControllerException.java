/*
 * A checked exception for console failures, carrying a message and optionally the underlying
 * cause.
 */
package obnonex.controller;

/**
 * A failure while talking to the Management Console.
 */
public class ControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
