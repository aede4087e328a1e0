/*
 * Gives shared access to obnonex settings through one ObnonexProperties instance built when this
 * class loads, plus the OS flag and a reader for the jar manifest. Because the file is chosen and
 * read during class initialisation, changing com.obnonex.ObnonexProperties or
 * com.obnonex.ObnonexHome later does not change which file is used. Single keys set as System
 * properties are still seen later, since ObnonexProperties reads them at each call.
 */
package obnonex.safezone;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Obnonex settings: System properties "com.obnonex.&lt;Key&gt;" first, then the obnonex.properties file.
 */
public final class Configuration {

    public static final String PREFIX = "com.obnonex.";

    /**
     * The empty default keeps startsWith from failing when os.name is absent.
     */
    public static final boolean IS_WINDOWS_OS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * The file is the one named by com.obnonex.ObnonexProperties, or obnonex.properties in ObnonexHome.
     */
    public static final ObnonexProperties OBNONEX_PROPERTIES = new ObnonexProperties(propertiesFile());

    private Configuration() {
    }

    private static File propertiesFile() {
        // Read straight from System properties, since the file cannot name itself.
        final String path = System.getProperty(PREFIX + "ObnonexProperties");
        if (path != null) {
            return new File(path);
        }
        final String home = System.getProperty(PREFIX + "ObnonexHome");
        // With neither property set the result is null, and OBNONEX_PROPERTIES then answers from
        // System properties only.
        return home == null ? null : new File(home, "obnonex.properties");
    }

    public static boolean hasContainerHome() {
        // True whenever ContainerHome is set in either source, whatever its value.
        return OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome") != null;
    }

    /**
     * Main attributes of the manifest of obnonex.jar in ObnonexHome.
     */
    public static Map<String, String> getValvirelJarManifestValues() throws IOException {
        final Map<String, String> values = new HashMap<String, String>();
        // ObnonexHome is read through OBNONEX_PROPERTIES, so it may come from the file too; if it
        // is unset, new File(null, name) resolves obnonex.jar against the current directory.
        final JarFile jar = new JarFile(new File(OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), "obnonex.jar"));
        try {
            for (Map.Entry<Object, Object> e : jar.getManifest().getMainAttributes().entrySet()) {
                // Keys are attribute names such as Manifest-Version, copied as strings.
                values.put(e.getKey().toString(), (String) e.getValue());
            }
        } finally {
            jar.close();
        }
        return values;
    }
}
