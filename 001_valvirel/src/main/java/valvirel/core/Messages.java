/*
 * Holds the fixed text of agent warnings and errors: constants for messages that need no data, and
 * static methods that splice one or two caller-supplied values into a sentence. Nothing here logs
 * or throws; callers take the returned String and report it themselves. The class is final with a
 * private constructor, so it serves only as a namespace for these members.
 */
package valvirel.core;

/**
 * Messages used by the agent.
 */
public final class Messages {

    public static final String JVM_DEFECT = "This Java VM is affected by a significant defect. Please contact Nimbara Support for assistance.";

    /**
     * The version is placed between escaped double quotes, so an input of 1.5 yields text
     * containing "1.5" in quotes; a null argument becomes the literal text null through string
     * concatenation.
     */
    public static String unsupportedJavaVersion(final String version) {
        return "Unsupported Java version \"" + version + "\". Please contact Nimbara Support for assistance.";
    }

    public static String invalidEnvironmentFlag(final String env) {
        return "Invalid agent environment \"" + env + "\".";
    }

    public static String invalidModule(final String value) {
        return "Invalid module \"" + value + "\" for property \"" + "com.obnonex.DisableModules" + ".";
    }

    /**
     * Unlike the other builders, this one puts no quotes around its values; vendor and version are
     * joined as plain words before the fixed suffix.
     */
    public static String unsupportedByArmr(final String javaVendor, final String javaVersion) {
        return javaVendor + " version " + javaVersion + " is unsupported by ARMR Engine. ARMR compilation is DISABLED.";
    }

    public static String loggingPropertiesAreInvalid(final String propertiesLoadResultMessage) {
        return "Security events logging properties are invalid: " + propertiesLoadResultMessage;
    }

    public static String loggingXMLConfigInvalid(final String propertiesLoadResultMessage) {
        return "LogFile Properties file contains invalid entries. No properties loaded: " + propertiesLoadResultMessage;
    }

    public static final String RULES_AUTORELOAD_NOT_SUPPORTED = "Property \"com.obnonex.rules.autoreload=true\" is not supported in this configuration.";

    public static String allocUtf16StringsIsNotSupported(final String fieldName) {
        return "Property \"com.obnonex.AllocUTF16Strings=true\" is not supported. Unknown field \"" + fieldName + "\".";
    }

    /**
     * The property name is a literal split across two concatenations, so the result is one
     * sentence naming both the given path and that property.
     */
    public static String localRulesFileInvalid(final String localRulesFilePath) {
        return "Nimbara rules file \"" + localRulesFilePath + "\" defined in property \""
                + "com.obnonex.rules.local" + "\" does not exist or is inaccessible. No security rules were loaded.";
    }

    public static final String ERROR_INITIALIZING_COMPILER = "Unexpected error while initializing agent compiler. Agent compiler may not be available.";
    public static final String SYSTEM_COMPILER_NOT_FOUND = "System compiler not found. Using agent compiler.";
    public static final String COMPILER_RECOMENDATION = "Using system compiler. Agent compiler is recommended.";

    public static final String SUPPORT_BUT_DYNATRACE_NOT_DETECTED = "Property \"com.obnonex.SupportDynatrace=true\" but Dynatrace Agent is not detected.";

    public static final String ERROR_PARSING_LOG_PROPERTIES = "Error occurred while parsing log properties";

    private Messages() {
    }

}
