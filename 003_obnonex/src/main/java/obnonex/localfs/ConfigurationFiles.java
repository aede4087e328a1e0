/*
 * Works out the two local configuration paths once, at construction: an explicit path wins,
 * otherwise a fixed file name inside the given directory.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;

/**
 * The instance properties file and the rules file. Unless configured, both sit in the given ObnonexHome
 * directory as obnonex.properties and rules.armr.
 */
public class ConfigurationFiles {

    private final File instanceObnonexPropertiesFile;
    private final File rulesFile;

    public ConfigurationFiles(File containerProps, String obnonexPropsPath, String rulesLocal) {
        // Only null falls back to the default; e.g. directory /opt/x and a null path give
        // /opt/x/obnonex.properties.
        this.instanceObnonexPropertiesFile = obnonexPropsPath != null ? new File(obnonexPropsPath) : new File(containerProps, "obnonex.properties");
        this.rulesFile = rulesLocal != null ? new File(rulesLocal) : new File(containerProps, "rules.armr");
    }

    public File getInstanceObnonexPropertiesFile() {
        return instanceObnonexPropertiesFile;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    /**
     * The canonical form resolves links and "." or ".." parts; if that throws IOException the
     * absolute path is returned, so a string always comes back.
     */
    public String rulesFileCanonicalPath() {
        try {
            return rulesFile.getCanonicalPath();
        } catch (IOException e) {
            return rulesFile.getAbsolutePath();
        }
    }
}
