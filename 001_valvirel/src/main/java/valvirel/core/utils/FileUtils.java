package valvirel.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
            InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"));
            try {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    // the stream updates the digest
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : ((DigestInputStream) in).getMessageDigest().digest()) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString().equalsIgnoreCase(md5Hex);
            } finally {
                in.close();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
