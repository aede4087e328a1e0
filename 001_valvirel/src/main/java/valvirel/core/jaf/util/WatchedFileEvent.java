/*
 * Kinds of change a watcher finds between two polls of a file.
 */
package valvirel.core.jaf.util;

public enum WatchedFileEvent {
    CREATED, MODIFIED, DELETED
}
