/*
 * Hashes whole files into lower case hex strings.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ChecksumUtils {

    private ChecksumUtils() {
    }

    /**
     * @return the MD5 of the file in lower case hex.
     */
    public static String calculateMd5Checksum(File file) throws IOException {
        try {
            final StringBuilder hex = new StringBuilder();
            // The entire file is read into memory before hashing, so memory use grows with file
            // size.
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                // %02x pads with a zero and prints a byte unsigned, e.g. -1 gives "ff" and 10
                // gives "0a", so an MD5 digest always yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped, so callers only have to handle IOException.
            throw new IOException(e);
        }
    }
}
