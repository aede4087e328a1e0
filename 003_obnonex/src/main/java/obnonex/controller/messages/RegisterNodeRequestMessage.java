/*
 * Builds the registration request body for a new node. The constructor fixes a generated agent
 * name and reads ContainerHome and ControllerKey from configuration. Most getters delegate to the
 * node or application fingerprint, and toJSONString writes them with the product name and version
 * as one flat JSON object.
 */
package obnonex.controller.messages;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import obnonex.Product;
import obnonex.Semver;
import obnonex.controller.AgentNamer;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Configuration;

/**
 * Message for newly installed node registration with the management console.
 */
public final class RegisterNodeRequestMessage extends RequestMessage implements JSONAware {

    /**
     * None of the three collaborators is null-checked; the delegating getters, toJSONString and
     * toString need all three to be non-null.
     */
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Semver product;

    /**
     * Like name, these two are fixed at construction, so later property changes do not reach an
     * existing message.
     */
    private final String containerHome;
    private final String controllerKey;
    private final String name;

    public RegisterNodeRequestMessage(final Product product, final ApplicationFingerprint applicationFingerprint, final NodeFingerprint nodeFingerprint) {
        // The name is generated once per message, so serialising the same message again reuses it.
        this.name = AgentNamer.makeAgentName();
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.product = product;
        // Either property may be unset; its value is copied into the JSON as read.
        containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        controllerKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerKey");
    }

	public String getContainerHome() {
		return containerHome;
	}

	public String getControllerKey() {
		return controllerKey;
	}

	public String getName() {
		return name;
	}

    /**
     * From here on, each getter reads its fingerprint on every call instead of caching, so the
     * values reflect that object at serialisation time.
     */
    public String getIpAddress() {
        return nodeFingerprint.getIpAddress();
    }

    public String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    public String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    public String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    public String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    public String getJavaVmSpecificationVersion() {
        return nodeFingerprint.getJavaVmSpecificationVersion();
    }

    public String getJavaVmVersion() {
        return nodeFingerprint.getJavaVmVersion();
    }

    public String getJavaVmVendor() {
        return nodeFingerprint.getJavaVmVendor();
    }

    public String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    public String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    public String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    public String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    /**
     * The application getters need a non-null applicationFingerprint, since they are used
     * unconditionally in toJSONString.
     */
    public String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    public String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    /**
     * Method used by the transport to serialise node message data.
     *
     * @return JSON string
     */
    public String toJSONString() {
        // json-simple's JSONObject is a HashMap, so the output key order need not follow the order
        // of the puts below.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", getName());
        jsonObject.put("agentPath", getAgentPath());
        jsonObject.put("applicationArgs", getApplicationArgs());
        jsonObject.put("applicationPath", getApplicationPath());
        jsonObject.put("architecture", getArchitecture());
        jsonObject.put("containerHome", containerHome);
        // controllerKey goes into the request body but is not included in toString.
        jsonObject.put("controllerKey", controllerKey);
        jsonObject.put("fqdn", getFqdn());
        jsonObject.put("hostJavaHome", getHostJavaHome());
        jsonObject.put("hostJavaVersion", getHostJavaVersion());
        jsonObject.put("ipAddress", getIpAddress());
        jsonObject.put("javaVmSpecificationVersion", getJavaVmSpecificationVersion());
        jsonObject.put("javaVmVendor", getJavaVmVendor());
        jsonObject.put("javaVmVersion", getJavaVmVersion());
        jsonObject.put("operatingSystemName", getOperatingSystemName());
        jsonObject.put("operatingSystemVersion", getOperatingSystemVersion());
        jsonObject.put("obnonexHome", getObnonexHome());
        // Product name and version come from the Semver view of the product, the same pair the
        // status message sends.
        jsonObject.put("product", product.productName());
        jsonObject.put("version", product.version());

        return jsonObject.toJSONString();
    }

    @Override
    public String toString() {
        // This log form starts with the application fingerprint's own text and lists every field
        // except controllerKey and applicationArgs.
        return applicationFingerprint +
                ", name : " + getName() +
                ", agentPath : " + getAgentPath() +
                ", architecture : " + getArchitecture() +
                ", containerHome : " + containerHome +
                ", fqdn : " + getFqdn() +
                ", hostJavaHome : " + getHostJavaHome() +
                ", hostJavaVersion : " + getHostJavaVersion() +
                ", ipAddress : " + getIpAddress() +
                ", javaVmSpecificationVersion : " + getJavaVmSpecificationVersion() +
                ", javaVmVendor : " + getJavaVmVendor() +
                ", javaVmVersion : " + getJavaVmVersion() +
                ", operatingSystemName : " + getOperatingSystemName() +
                ", operatingSystemVersion : " + getOperatingSystemVersion() +
                ", obnonexHome : " + getObnonexHome() +
                ", " + "product" + " : " + product.productName() +
                ", " + "version" + " : " + product.version();
    }

}
