/*
 * Finds file changes by polling: run takes a snapshot of listFiles at start and then once a
 * second, diffs it with the last one and calls every listener in turn on the watcher thread. Files
 * present at the first snapshot are never reported as created. startWatching and stopWatching
 * share the thread field, and run loops only while that field still names its own thread.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Compares a snapshot of the watched files (time stamp and length) once a second on a daemon
 * thread, and reports each file that appeared, changed or went away.
 */
abstract class PollingWatcher implements Watcher, Runnable {

    private static final long POLL_INTERVAL_MILLIS = 1000;

    private final Set<FileEventListener> listeners;
    private volatile Thread thread;

    PollingWatcher(Set<FileEventListener> listeners) {
        this.listeners = listeners;
    }

    /**
     * The watched files that exist now.
     */
    abstract File[] listFiles();

    private Map<File, Long> snapshot() {
        final Map<File, Long> snapshot = new HashMap<File, Long>();
        for(File file : listFiles()) {
            // Time stamp and length fold into one Long so one equals test compares both; time 1000
            // and length 5 give 31005.
            snapshot.put(file, file.lastModified() * 31 + file.length());
        }
        return snapshot;
    }

    @Override
    public synchronized void startWatching() {
        if(thread == null) {
            thread = new Thread(this, "Rules watcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public synchronized void stopWatching() {
        if(thread != null) {
            thread.interrupt();
            // Clearing the field also ends a loop that is not asleep, since run checks the field
            // each round.
            thread = null;
        }
    }

    @Override
    public void run() {
        Map<File, Long> previous = snapshot();
        while(thread == Thread.currentThread()) {
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch(InterruptedException e) {
                return;
            }
            final Map<File, Long> current = snapshot();
            for(Map.Entry<File, Long> entry : current.entrySet()) {
                // Removing each current file from previous leaves only the files that went away,
                // which the next loop reports as deleted.
                final Long stamp = previous.remove(entry.getKey());
                if(stamp == null) {
                    notifyListeners(entry.getKey(), WatchedFileEvent.CREATED);
                } else if(!stamp.equals(entry.getValue())) {
                    notifyListeners(entry.getKey(), WatchedFileEvent.MODIFIED);
                }
            }
            for(File gone : previous.keySet()) {
                notifyListeners(gone, WatchedFileEvent.DELETED);
            }
            previous = current;
        }
    }

    private void notifyListeners(File file, WatchedFileEvent event) {
        for(FileEventListener listener : listeners) {
            // An exception from a listener leaves run and ends the thread.
            listener.fileChanged(file, event);
        }
    }
}
