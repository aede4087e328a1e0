/*
 * Holds the keys of an http rule and the two algorithm values that a csrf feature accepts.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrHttpConstants {
    public static final ArmrConstant HTTP_KEY = new ArmrConstant("http");
    public static final ArmrConstant AUTHENTICATE_KEY = new ArmrConstant("authenticate");
    public static final ArmrConstant NAMES_KEY = new ArmrConstant("names");
    public static final ArmrConstant HOSTS_KEY = new ArmrConstant("hosts");
    /**
     * The two csrf algorithms, the values that ArmrHttpCsrfConfiguration.getAlgorithm compares
     * against by text.
     */
    public static final ArmrConstant SAME_ORIGIN = new ArmrConstant("same-origin");
    public static final ArmrConstant SYNCHRONIZED_TOKENS = new ArmrConstant("synchronized-tokens");

    private ArmrHttpConstants() {}
}
