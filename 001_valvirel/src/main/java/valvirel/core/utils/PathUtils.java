/*
 * Returns a canonical file path, but skips the file-system lookup when the path is already
 * absolute and normalized. PathNormalizer decides what counts as normalized.
 */
package valvirel.core.utils;

import java.io.File;
import java.io.IOException;

/**
 * File path helpers.
 */
public final class PathUtils {

    /**
     * Whether the host file system uses '\' as separator.
     */
    public static final boolean isWindowsFileSystem = File.separatorChar == '\\';

    private PathUtils() {
    }

    /**
     * @return the path itself when it is absolute and already normalized, else its canonical form
     *         (or the path itself when that cannot be computed)
     */
    public static String getCanonicalPathIfNotNormalized(String path) {
        // A relative path, or one holding ".", ".." or doubled separators, falls through to
        // getCanonicalPath, which also resolves links. A null result from normalize never equals
        // the path.
        if (new File(path).isAbsolute() && path.equals(PathNormalizer.normalize(path))) {
            return path;
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }
}
