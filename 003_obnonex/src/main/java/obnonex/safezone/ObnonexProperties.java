/*
 * Looks up keys under the com.obnonex. prefix: first in System properties at call time, then in a
 * copy of the file loaded once by the constructor. Writes go only to System properties, so a
 * written key wins over the file for all later reads, and the file on disk is never changed.
 */
package obnonex.safezone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Keys are given without the "com.obnonex." prefix. A System property wins over the file, and is read at each call.
 */
public final class ObnonexProperties {

    private final Properties fileProperties = new Properties();

    ObnonexProperties(File file) {
        // A null, missing or non-regular path leaves the file set empty, and only System
        // properties answer.
        if (file != null && file.isFile()) {
            try {
                final InputStream in = new FileInputStream(file);
                try {
                    fileProperties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A read error only prints a warning, so start-up goes on without failing.
                System.err.println("Obnonex warning: unable to read " + file + ": " + e.getMessage());
            }
        }
    }

    public String getObnonexProperty(String key) {
        final String fullKey = Configuration.PREFIX + key;
        final String value = System.getProperty(fullKey);
        // An empty System property still wins; only null falls through to the file.
        return value != null ? value : fileProperties.getProperty(fullKey);
    }

    public String getObnonexProperty(String key, String dflt) {
        final String value = getObnonexProperty(key);
        return value != null ? value : dflt;
    }

    public boolean getObnonexBooleanOrFalse(String key) {
        // Only "true" in any case, with surrounding spaces trimmed, gives true; unset or e.g.
        // "yes" gives false.
        return "true".equalsIgnoreCase(trim(getObnonexProperty(key)));
    }

    public boolean getObnonexBooleanOrTrue(String key) {
        // The opposite default: only "false" gives false, so unset or e.g. "no" gives true.
        return !"false".equalsIgnoreCase(trim(getObnonexProperty(key)));
    }

    /**
     * Set as the System property, so that valvirel's flags see it too.
     */
    public void setObnonexProperty(String key, String val) {
        // System.setProperty throws NullPointerException for a null val, so val must not be null.
        System.setProperty(Configuration.PREFIX + key, val);
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
