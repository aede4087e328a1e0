/*
 * Polls one path that counts as present only while it is a regular file, so a directory at that
 * path reads as deleted.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

/**
 * Watches one file, which may be missing; a null file is never reported.
 */
public class SingleFileWatcher extends PollingWatcher {

    private final File file;

    public SingleFileWatcher(Set<FileEventListener> listeners, File file) {
        super(listeners);
        this.file = file;
    }

    @Override
    File[] listFiles() {
        return file != null && file.isFile() ? new File[] {file} : new File[0];
    }
}
