/*
 * Immutable event record whose time is taken once, when the object is built.
 */
package obnonex.events;

/**
 * A CEF security event and the time it was raised.
 */
public class SecurityEvent {

    private final String message;
    /**
     * Milliseconds since the epoch, read when the constructor runs.
     */
    private final long time = System.currentTimeMillis();

    public SecurityEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
