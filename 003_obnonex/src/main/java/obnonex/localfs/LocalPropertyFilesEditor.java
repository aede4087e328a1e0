/*
 * Reads single values through Properties but writes credentials by editing lines as text, so
 * comments, order and other entries in the file survive a save. Both sides use ISO-8859-1, the
 * charset Properties.load(InputStream) assumes.
 */
package obnonex.localfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import obnonex.controller.Controller;
import obnonex.controller.NodeCredentials;

/**
 * Reads and edits the instance properties file. Keys are full, with the "com.obnonex." prefix.
 */
public final class LocalPropertyFilesEditor {

    private LocalPropertyFilesEditor() {
    }

    /**
     * @return the value, or null if the file or the key is missing.
     */
    public static String readPropertyValue(File file, String fullKey) {
        final Properties properties = new Properties();
        try {
            final InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any read failure, a missing file included, gives null, the same result as an absent
            // key.
            return null;
        }
        return properties.getProperty(fullKey);
    }

    /**
     * Replaces the node id and password lines, or appends them; the other lines stay as they are.
     */
    public static void saveNodeCredentials(NodeCredentials credentials, File file) throws IOException {
        // Copied into an ArrayList so setLine can set and add lines; reading throws IOException if
        // the file does not exist, so the file must already be there.
        final List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
        setLine(lines, Controller.OBNONEX_PROPERTY_NODE_ID, credentials.getId());
        setLine(lines, Controller.OBNONEX_PROPERTY_NODE_PASSWORD, credentials.getPassword());
        // Rewrites the whole file, ending each line with the platform line separator.
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    private static void setLine(List<String> lines, String fullKey, String value) {
        // The value is written as is, with no Properties escaping.
        final String line = fullKey + "=" + value;
        for (int i = 0; i < lines.size(); i++) {
            // Matches the key at the start of the trimmed line, then optional spaces and "=" or
            // ":", e.g. "  com.obnonex.NodeId : x"; \Q...\E makes the dots literal, and neither
            // "#com.obnonex.NodeId=x" nor "com.obnonex.NodeIdX=x" matches.
            if (lines.get(i).trim().matches("\\Q" + fullKey + "\\E\\s*[=:].*")) {
                lines.set(i, line);
                // Only the first matching line is replaced; any later line with the same key is
                // left as it is.
                return;
            }
        }
        // No line held the key, so the entry is appended at the end.
        lines.add(line);
    }
}
