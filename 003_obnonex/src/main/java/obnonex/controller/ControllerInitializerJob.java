/*
 * A daemon job that tries the console registration after each interval and stops once a try
 * succeeds.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

/**
 * Retries the Management Console registration until it succeeds.
 */
class ControllerInitializerJob extends DaemonJob {

    private final ControllerInitializer initializer;

    ControllerInitializerJob(Logger logger, ControllerInitializer initializer, PollInterval interval) {
        super(logger, interval);
        this.initializer = initializer;
    }

    @Override
    boolean runOnce() {
        try {
            initializer.registerWithManagementConsole();
            return false;
        } catch (ControllerException e) {
            logger.debug("Management Console still unavailable: " + e.getMessage());
            return true;
        }
    }
}
