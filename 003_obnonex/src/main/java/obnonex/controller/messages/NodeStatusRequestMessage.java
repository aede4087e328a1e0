/*
 * Builds the JSON status body sent to the controller. The create factory keeps the node
 * fingerprint and product only when the format asks for a node fingerprint. It adds a container
 * fingerprint and the ARMR version only when the format asks for a container fingerprint.
 * toJSONString writes each section only when its collaborator is present, and jvcRulesMd5, which
 * starts as an empty string, can be set before serialising.
 */
package obnonex.controller.messages;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.Semver;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Logger;

/**
 * Sends status message to the Controller.
 */
public final class NodeStatusRequestMessage extends RequestMessage implements JSONAware {

    /**
     * Used only to report missing ARMR information at construction.
     */
    private static final Logger logger = Logger.getInstance();

    // collaborators:
    // --------------
    private final Semver product;

    /**
     * Comes from the container-fingerprint flag in create, so ARMR data and agentName travel
     * together.
     */
    private final boolean withArmrVersion;

    /**
     * Always passed through by create, so it is the one section that format choices do not remove.
     */
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final ContainerFingerprint containerFingerprint;

    // attributes:
    // -----------
    private String jvcRulesMd5 = "";

    /**
     * Creates NodeStatusRequestMessage given known collaborators.
     *
     * @param requestMessageFormat
     * @param product
     * @param applicationFingerprint
     * @param nodeFingerprint
     * @return NodeStatusRequestMessage
     */
    public static NodeStatusRequestMessage create(final NodeStatusRequestMessageFormat requestMessageFormat,
                                                  final Product product,
                                                  final ApplicationFingerprint applicationFingerprint,
                                                  final NodeFingerprint nodeFingerprint) {
        // Each format flag controls more than one field: for example, a format with only the
        // container fingerprint gives null nodeFingerprint and product, a new ContainerFingerprint
        // and withArmrVersion true.
        final boolean sendNodeFingerprint = requestMessageFormat.isWithNodeFingerprint();
        final boolean sendContainerFingerprint = requestMessageFormat.isWithContainerFingerprint();
        return new NodeStatusRequestMessage(
                applicationFingerprint,
                sendNodeFingerprint ? nodeFingerprint : null,
                sendContainerFingerprint ? new ContainerFingerprint() : null,
                sendNodeFingerprint ? product : null,
                sendContainerFingerprint
        );
    }

    public NodeStatusRequestMessage(ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint, ContainerFingerprint containerFingerprint, Semver product, boolean withArmrVersion) {
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.containerFingerprint = containerFingerprint;
        this.product = product;
        // When ARMR data is missing, this only logs; the flag stays set, so toJSONString still
        // writes the armr keys with whatever ArmrInfo returns at that time.
        if(withArmrVersion && (ArmrInfo.getVersion() == null || ArmrInfo.getModels() == null)) {
            logger.severe("Unable to provide ARMR version information to the Management Console");
        }
        this.withArmrVersion = withArmrVersion;
    }

    /**
     * Without a call here, the message sends an empty string for jvcRulesMd5.
     */
    public void setJvcRulesMd5(String jvcRulesMd5) {
        this.jvcRulesMd5 = jvcRulesMd5;
    }

    /**
     * Method used by the transport to serialise node message data.
     *
     * @return JSON string
     */
    public String toJSONString() {
        final JSONObject jsonObject = new JSONObject();
        // jvcRulesMd5 is the one key present in every status body.
        jsonObject.put("jvcRulesMd5", jvcRulesMd5);

        // product is null whenever the format leaves out the node fingerprint, so product and
        // version appear only alongside the node fields.
        if(product != null) {
            jsonObject.put("product", product.productName());
            jsonObject.put("version", product.version());
        }

        if(nodeFingerprint != null) {
            jsonObject.put("ipAddress", nodeFingerprint.getIpAddress());
            jsonObject.put("fqdn", nodeFingerprint.getFqdn());
            jsonObject.put("operatingSystemName", nodeFingerprint.getOperatingSystemName());
            jsonObject.put("operatingSystemVersion", nodeFingerprint.getOperatingSystemVersion());
            jsonObject.put("architecture", nodeFingerprint.getArchitecture());
            jsonObject.put("javaVmSpecificationVersion", nodeFingerprint.getJavaVmSpecificationVersion());
            jsonObject.put("javaVmVersion", nodeFingerprint.getJavaVmVersion());
            jsonObject.put("javaVmVendor", nodeFingerprint.getJavaVmVendor());
            jsonObject.put("hostJavaHome", nodeFingerprint.getHostJavaHome());
            jsonObject.put("hostJavaVersion", nodeFingerprint.getHostJavaVersion());
            jsonObject.put("obnonexHome", nodeFingerprint.getObnonexHome());
            jsonObject.put("agentPath", nodeFingerprint.getAgentPath());
        }

        if(applicationFingerprint != null) {
            jsonObject.put("applicationPath", applicationFingerprint.getApplicationPath());
            jsonObject.put("applicationArgs", applicationFingerprint.getApplicationArgs());
        }

        if(containerFingerprint != null) {
            jsonObject.put("agentName", containerFingerprint.getAgentName());
        }

        // ArmrInfo is read again here, at serialisation time, not from values captured in the
        // constructor.
        if(withArmrVersion){
            jsonObject.put("armrVersion", ArmrInfo.getVersion());
            jsonObject.put("armrModels", ArmrInfo.getModels());
        }

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // A short form for logging that holds only the application fingerprint and the rules hash,
        // not the JSON payload.
        return applicationFingerprint + ", jvcRulesMd5:" + jvcRulesMd5;
    }

}
