/*
 * Lists the accepted files of one directory for PollingWatcher, which compares them between polls.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

/**
 * Watches the files of one directory that the filter accepts.
 */
public class DirWatcher extends PollingWatcher {

    /**
     * Accepts files named *.armr.
     */
    public static final FileFilter VALID_ARMR_FILES_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Only regular files count, so a directory named x.armr is ignored.
            return file.isFile() && file.getName().endsWith(".armr");
        }
    };

    private final File dir;
    private final FileFilter filter;

    public DirWatcher(Set<FileEventListener> listeners, File dir, FileFilter filter) {
        super(listeners);
        this.dir = dir;
        this.filter = filter;
    }

    @Override
    File[] listFiles() {
        final File[] files = dir.listFiles(filter);
        // listFiles gives null when the directory is missing or unreadable; the empty array then
        // reports every known file as deleted.
        return files == null ? new File[0] : files;
    }
}
