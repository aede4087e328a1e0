/*
 * Wraps the rules directory and lists its .armr files through DirWatcher's filter, sorted so they
 * load in a stable order.
 */
package valvirel.core.jaf;

import java.io.File;
import java.util.Arrays;

import valvirel.core.jaf.util.DirWatcher;

/**
 * The directory whose *.armr files are loaded after the rules file.
 */
public class RulesDir {

    private final File dir;

    RulesDir(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    /**
     * The *.armr files in name order; none when the directory is missing.
     */
    public File[] getArmrFiles() {
        final File[] files = dir.listFiles(DirWatcher.VALID_ARMR_FILES_FILTER);
        // listFiles returns null when the path is not a directory or cannot be read; returning an
        // empty array spares callers a null check.
        if(files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
