/*
 * Destination of a log; the flag value is matched ignoring case.
 */
package valvirel.core.logging;

/**
 * Where a log is written: to its file or to the remote host.
 */
public enum LogMode {
    FILE,
    REMOTE
}
