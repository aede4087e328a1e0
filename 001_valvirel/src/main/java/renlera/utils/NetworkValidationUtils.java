/*
 * Holds the IPv4 and IPv6 wildcard addresses as ArmrString constants; the class cannot be
 * instantiated.
 */
package renlera.utils;

import renlera.api.ArmrString;

public final class NetworkValidationUtils {

    /**
     * The addresses that stand for every local interface.
     */
    public static final ArmrString IPV4_WILDCARD = new ArmrString("0.0.0.0");
    public static final ArmrString IPV6_WILDCARD = new ArmrString("::");

    private NetworkValidationUtils() {}
}
