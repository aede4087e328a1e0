package valvirel.core.jaf;

/**
 * Never thrown: created only to capture the current stack trace for an event.
 */
public class TraceLogThrowable extends Throwable {
}
