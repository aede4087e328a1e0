/*
 * The delays, in milliseconds, that background jobs wait before each run.
 */
package obnonex.controller;

enum PollInterval {
    EVERY_FIVE_SECONDS(5000);

    final long millis;

    PollInterval(long millis) {
        this.millis = millis;
    }
}
