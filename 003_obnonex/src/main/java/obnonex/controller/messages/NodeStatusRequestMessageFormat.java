/*
 * Ordered levels, each carrying the fingerprints of the one before it plus more, so the two checks
 * below nest: WITH_ALL_FINGERPRINTS passes both, MINIMAL passes neither.
 */
package obnonex.controller.messages;

/**
 * Which fingerprints a node status request carries.
 */
public enum NodeStatusRequestMessageFormat {
    MINIMAL,
    WITH_NODE_FINGERPRINT,
    WITH_ALL_FINGERPRINTS;

    public boolean isWithNodeFingerprint() {
        return this != MINIMAL;
    }

    public boolean isWithContainerFingerprint() {
        return this == WITH_ALL_FINGERPRINTS;
    }
}
