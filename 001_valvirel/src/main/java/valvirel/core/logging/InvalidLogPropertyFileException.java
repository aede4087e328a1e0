/*
 * Thrown by LogConfigXmlValidator for the first invalid XML logging entry.
 */
package valvirel.core.logging;

/**
 * The XML logging configuration cannot be used.
 */
public class InvalidLogPropertyFileException extends Exception {
    public InvalidLogPropertyFileException(String message) {
        super(message);
    }
}
