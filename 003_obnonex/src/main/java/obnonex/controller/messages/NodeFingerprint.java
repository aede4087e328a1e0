/*
 * Gathers host and Java details for node reports. The address and host name are resolved once in
 * the constructor, and the home directory is read once when the object is made. The system
 * property getters read the current value on each call.
 */
package obnonex.controller.messages;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
 * The host and Java details of this node.
 */
public class NodeFingerprint {

    /**
     * Both stay null when the local host cannot be resolved.
     */
    private String ipAddress;
    private String fqdn;
    /**
     * Null when ObnonexHome is not configured.
     */
    private final String obnonexHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");

    public NodeFingerprint(Logger logger) {
        try {
            final InetAddress address = InetAddress.getLocalHost();
            ipAddress = address.getHostAddress();
            // The canonical name may need a reverse lookup, and falls back to the address text
            // when none is found.
            fqdn = address.getCanonicalHostName();
        } catch (UnknownHostException e) {
            // Only logged at debug level, so a lookup failure never stops the fingerprint from
            // being built.
            logger.debug("Unable to resolve the local host: " + e.getMessage());
        }
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getOperatingSystemName() {
        return System.getProperty("os.name");
    }

    public String getOperatingSystemVersion() {
        return System.getProperty("os.version");
    }

    public String getArchitecture() {
        return System.getProperty("os.arch");
    }

    public String getJavaVmSpecificationVersion() {
        return System.getProperty("java.vm.specification.version");
    }

    public String getJavaVmVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getJavaVmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public String getHostJavaHome() {
        return System.getProperty("java.home");
    }

    public String getHostJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getObnonexHome() {
        return obnonexHome;
    }

    /**
     * @return obnonex.jar in ObnonexHome.
     */
    public String getAgentPath() {
        // Example: home /opt/x gives /opt/x/obnonex.jar on Unix; null when the home is unset.
        return obnonexHome == null ? null : new File(obnonexHome, "obnonex.jar").getPath();
    }
}
