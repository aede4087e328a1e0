/*
 * Normalizes a path string through java.nio. Null input and paths that cannot be represented both
 * come back as null instead of raising an exception.
 */
package valvirel.core.utils;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Normalizes file paths for rule matching.
 */
public final class PathNormalizer {

    private PathNormalizer() {
    }

    /**
     * Removes redundant separators and resolves "." and ".." segments, e.g. "/a//b/../c" gives "/a/c".
     * @return the normalized path, or null for null or a path the file system cannot represent
     */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        try {
            // Paths.get uses the default file system, so separators and invalid characters follow
            // the host platform.
            return Paths.get(path).normalize().toString();
        } catch (InvalidPathException e) {
            return null;
        }
    }
}
