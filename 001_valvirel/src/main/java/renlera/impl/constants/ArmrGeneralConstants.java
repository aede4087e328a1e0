/*
 * Holds the keys that all rule types share. They cover the action kinds, os and version, code
 * blocks, input and request, and an action's message, severity, log and stacktrace parameters.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrGeneralConstants {
    /**
     * Same text as ArmrActionType.getName for ALLOW, DETECT and PROTECT, so these constants equal
     * the enum names.
     */
    public static final ArmrConstant ALLOW_KEY = new ArmrConstant("allow");
    public static final ArmrConstant DETECT_KEY = new ArmrConstant("detect");
    public static final ArmrConstant PROTECT_KEY = new ArmrConstant("protect");
    /**
     * any also stands for every operating system, as in the default target list [any].
     */
    public static final ArmrConstant ANY_KEY = new ArmrConstant("any");
    public static final ArmrConstant OS_KEY = new ArmrConstant("os");
    public static final ArmrConstant VERSION_KEY = new ArmrConstant("version");
    public static final ArmrConstant CODE_KEY = new ArmrConstant("code");
    public static final ArmrConstant LANGUAGE_KEY = new ArmrConstant("language");
    public static final ArmrConstant INPUT_KEY = new ArmrConstant("input");
    public static final ArmrConstant REQUEST_KEY = new ArmrConstant("request");
    public static final ArmrConstant MESSAGE_KEY = new ArmrConstant("message");
    public static final ArmrConstant SEVERITY_KEY = new ArmrConstant("severity");
    public static final ArmrConstant LOG_KEY = new ArmrConstant("log");
    public static final ArmrConstant STACKTRACE_KEY = new ArmrConstant("stacktrace");
    /** Holds the code block text; "#" keeps it from clashing with a key written in ARMR. */
    public static final ArmrConstant SOURCE_CODE_KEY = new ArmrConstant("#source-code");

    private ArmrGeneralConstants() {}
}
