/*
 * Lists the http security features, each bound to the ARMR key it is written under; authenticate
 * has no entry here.
 */
package renlera.api.http;

import renlera.api.ArmrConstant;

public enum ArmrHttpFeaturePattern {
    INPUT_VALIDATION("validate"),
    XSS("xss"),
    CSRF("csrf"),
    OPEN_REDIRECT("redirect"),
    SET_HEADERS("headers");

    private final ArmrConstant key;

    ArmrHttpFeaturePattern(String key) {
        this.key = new ArmrConstant(key);
    }

    /**
     * The ARMR key of the feature.
     */
    public ArmrConstant getKey() {
        return key;
    }
}
