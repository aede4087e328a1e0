/*
 * Reads Implementation-Version from the manifest of the jar this class was loaded from, only once,
 * and caches the result under the class lock.
 */
package valvirel.core.env;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the manifest of the agent jar.
 */
public final class JarManifestHelper {

    private static String implementationVersion;

    private JarManifestHelper() {
    }

    /**
     * @return the Implementation-Version of the jar holding this class, or "unknown" when it has none
     */
    public static synchronized String getImplementationVersion() {
        if (implementationVersion == null) {
            String version = null;
            // Looking up its own class file gives a jar URL when the class came from a jar; loaded
            // from a directory, the protocol differs and the version becomes "unknown".
            URL url = JarManifestHelper.class.getResource(JarManifestHelper.class.getSimpleName() + ".class");
            try {
                if (url != null && url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // Without caches the connection opens its own JarFile, which can then be
                    // closed without closing one shared with other users.
                    connection.setUseCaches(false);
                    JarFile jar = connection.getJarFile();
                    try {
                        Manifest manifest = jar.getManifest();
                        if (manifest != null) {
                            version = manifest.getMainAttributes().getValue("Implementation-Version");
                        }
                    } finally {
                        jar.close();
                    }
                }
            } catch (IOException e) {
                version = null;
            }
            // The "unknown" fallback is cached too, so a failed read is never retried.
            implementationVersion = version != null ? version : "unknown";
        }
        return implementationVersion;
    }
}
