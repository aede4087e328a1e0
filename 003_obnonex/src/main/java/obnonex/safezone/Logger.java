/*
 * One shared console logger: severe goes to standard error with the error prefix, info and prompt
 * to standard output as given, and debug only while debug.mc is on.
 */
package obnonex.safezone;

import obnonex.Messages;

/**
 * Console logger of the Management Console connection. Debug lines only with com.obnonex.debug.mc=true.
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public boolean isDebugMC() {
        // Read at each call, so setting the property while running turns debug output on or off.
        return Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("debug.mc");
    }

    public void severe(String message) {
        System.err.println(Messages.OBNONEX_ERROR_PREFIX + message);
    }

    /**
     * The messages carry their own prefix.
     */
    public void prompt(String message) {
        System.out.println(message);
    }

    public void info(String message) {
        System.out.println(message);
    }

    public void debug(String message) {
        if (isDebugMC()) {
            // The "DEBUG: " prefix sets these lines apart from info output on the same stream.
            System.out.println("DEBUG: " + message);
        }
    }
}
