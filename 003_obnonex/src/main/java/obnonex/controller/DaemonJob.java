/*
 * Base for the background jobs. runAsDaemon starts a named daemon thread that sleeps first, then
 * calls runOnce, and repeats while runOnce returns true.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

/**
 * A background thread that waits its interval, then runs once, for as long as runOnce asks.
 */
abstract class DaemonJob implements Runnable {

    protected final Logger logger;
    private final PollInterval interval;

    DaemonJob(Logger logger, PollInterval interval) {
        this.logger = logger;
        this.interval = interval;
    }

    void runAsDaemon() {
        final Thread thread = new Thread(this, "obnonex-" + getClass().getSimpleName());
        // As daemon threads, these never keep the JVM alive after the guest ends.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        // The sleep comes before the first run, so nothing runs at start; an interrupt ends the
        // loop quietly.
        do {
            try {
                Thread.sleep(interval.millis);
            } catch (InterruptedException e) {
                return;
            }
        } while (runOnce());
    }

    /**
     * @return true to run again.
     */
    abstract boolean runOnce();
}
