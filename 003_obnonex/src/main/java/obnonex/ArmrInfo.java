/*
 * Holds the agent's ARMR version and rule model names in static volatile fields. Each setter
 * stores its value, readers on any thread see the latest one, and both read null before they are
 * set.
 */
package obnonex;

import java.util.Arrays;
import java.util.List;

/**
 * ARMR versions and rule models of this agent, handed over by valvirel's ArmrSupport through reflection.
 */
public final class ArmrInfo {

    private static volatile String version;
    /**
     * Kept as a List, so that it is written as a JSON array.
     */
    private static volatile List<String> models;

    private ArmrInfo() {
    }

    public static void setVersion(String armrVersion) {
        version = armrVersion;
    }

    public static void setModels(String[] armrModels) {
        // Arrays.asList wraps the array without copying, so the list has a fixed size.
        models = Arrays.asList(armrModels);
    }

    public static String getVersion() {
        return version;
    }

    public static List<String> getModels() {
        return models;
    }
}
