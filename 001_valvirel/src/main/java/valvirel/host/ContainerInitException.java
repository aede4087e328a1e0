/*
 * Checked, so callers must handle or declare it; the cause is kept for the stack trace.
 */
package valvirel.host;

/**
 * Thrown when the container cannot be set up from the guest command line.
 */
public class ContainerInitException extends Exception {
  public ContainerInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
