/*
 * Holds the keys of a dns rule as shared constants; the class cannot be instantiated.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrDnsConstants {
    public static final ArmrConstant DNS_KEY = new ArmrConstant("dns");
    public static final ArmrConstant LOOKUP_KEY = new ArmrConstant("lookup");

    private ArmrDnsConstants() {}
}
