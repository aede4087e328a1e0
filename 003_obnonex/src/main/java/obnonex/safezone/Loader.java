/*
 * Holds the fatal start-up path: bootError writes the message with the shared error prefix to
 * standard error and exits with status 1.
 */
package obnonex.safezone;

import obnonex.Messages;

/**
 * Start-up of the agent.
 */
public final class Loader {

    private Loader() {
    }

    /**
     * Reports the error and ends the JVM; it does not return.
     */
    public static void bootError(String message) {
        System.err.println(Messages.OBNONEX_ERROR_PREFIX + message);
        System.exit(1);
    }
}
