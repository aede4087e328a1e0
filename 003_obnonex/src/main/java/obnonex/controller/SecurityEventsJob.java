/*
 * After each interval, sends the queued security events, and keeps running for the life of the
 * thread.
 */
package obnonex.controller;

import java.io.IOException;

import obnonex.safezone.Logger;

/**
 * Sends the queued security events; those that cannot be sent go to the log.
 */
class SecurityEventsJob extends DaemonJob {

    private final Controller controller;

    SecurityEventsJob(Logger logger, Controller controller, PollInterval interval) {
        super(logger, interval);
        this.controller = controller;
    }

    @Override
    boolean runOnce() {
        try {
            controller.sendHostEvents();
        } catch (IOException e) {
            logger.severe("Unable to send security events: " + e.getMessage());
            controller.logHostEvents();
        }
        return true;
    }
}
