/*
 * File helpers: a check that a path is a readable and writable regular file, a backup copy next to
 * a file, and a stream-to-file copy with a byte limit.
 */
package obnonex.localfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileOperations {

    private FileOperations() {
    }

    /**
     * The file must be a readable and writable regular file.
     */
    public static void verifyFilePermissions(File file) throws IOException {
        // Also fails for a missing path or a directory, since isFile is false for both.
        if (!file.isFile() || !file.canRead() || !file.canWrite()) {
            throw new IOException("\"" + file + "\" must be a readable and writable file");
        }
    }

    /**
     * Copies an existing file to &lt;file&gt;.bak.
     */
    public static void makeBackup(File file) throws IOException {
        // A missing file is not an error and nothing is copied; an existing .bak is overwritten.
        if (file.exists()) {
            Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes the stream to the file, failing when it is longer than max bytes.
     */
    public static void transferContent(InputStream in, File file, int max) throws IOException {
        // Opening the stream creates or truncates the file before any byte is read.
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            // A long, so the running sum cannot overflow before it is compared with the int max.
            long total = 0;
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                total += n;
                // Checked before the write, so the chunk that passes max is never written; e.g.
                // with max 10000 and full 8192-byte reads, the second read fails after only the
                // first chunk was written.
                if (total > max) {
                    throw new IOException("Download to " + file + " exceeds " + max + " bytes");
                }
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed in finally so the file handle is released on the size exception too; the
            // input stream belongs to the caller and is left open.
            out.close();
        }
    }
}
