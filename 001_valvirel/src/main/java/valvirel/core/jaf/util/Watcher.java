/*
 * Starts and stops a watcher; PollingWatcher makes repeated calls of either do nothing.
 */
package valvirel.core.jaf.util;

/**
 * Watches files and tells its listeners of changes.
 */
public interface Watcher {

    void startWatching();

    void stopWatching();
}
