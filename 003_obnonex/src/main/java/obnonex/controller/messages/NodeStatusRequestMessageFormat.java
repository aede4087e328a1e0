package obnonex.controller.messages;

/**
 * Which fingerprints a node status request carries.
 */
public enum NodeStatusRequestMessageFormat {
    MINIMAL(false, false),
    WITH_NODE_FINGERPRINT(true, false),
    WITH_ALL_FINGERPRINTS(true, true);

    private final boolean withNodeFingerprint;
    private final boolean withContainerFingerprint;

    NodeStatusRequestMessageFormat(boolean withNodeFingerprint, boolean withContainerFingerprint) {
        this.withNodeFingerprint = withNodeFingerprint;
        this.withContainerFingerprint = withContainerFingerprint;
    }

    public boolean isWithNodeFingerprint() {
        return withNodeFingerprint;
    }

    public boolean isWithContainerFingerprint() {
        return withContainerFingerprint;
    }
}
