/*
 * Expands a home-relative path, and compares a file's MD5 checksum with an expected hex value.
 */
package valvirel.core.utils;

import java.io.File;
import java.io.IOException;

import obnonex.localfs.ChecksumUtils;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Replaces a leading "~" (alone or before a separator) with the user's home directory.
     */
    public static String expandHome(String path) {
        // "~/docs" becomes the home directory plus "/docs"; "~user/docs" is left as it is.
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~" + File.separator)) {
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    /**
     * @return whether the file's MD5 digest equals the given hex string (in any case)
     */
    public static boolean isChecksumMatch(String md5Hex, File file) {
        try {
            return ChecksumUtils.calculateMd5Checksum(file).equalsIgnoreCase(md5Hex);
        } catch (IOException e) {
            // A file that cannot be read counts as a mismatch.
            return false;
        }
    }
}
