/*
 * Lists the attributes an action may carry, each with the ARMR key it is written as, and finds an
 * attribute by that key.
 */
package renlera.api.core;

import renlera.api.ArmrConstant;

public enum ArmrActionAttribute {
    UPGRADE_TLS("upgrade-tls"),
    SECURE("secure");

    private final ArmrConstant name;

    ArmrActionAttribute(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * The attribute of the given action key, or null.
     */
    public static ArmrActionAttribute fromConstant(ArmrConstant key) {
        // Linear scan by text equality; an unknown key such as tls returns null instead of
        // throwing.
        for (ArmrActionAttribute a : values()) {
            if (a.name.equals(key)) return a;
        }
        return null;
    }
}
