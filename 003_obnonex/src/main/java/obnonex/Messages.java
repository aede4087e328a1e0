/*
 * Holds the fixed texts and small formatting helpers the agent uses for startup output, errors,
 * warnings and console-registration progress. The constants are ready-made messages, and several
 * of them are built by putting the agent's display name in front. The static methods each splice
 * one runtime value, such as a path, version, argument, id or exception, into a template and
 * return the string without logging it. The class cannot be instantiated, so all use goes through
 * its static members.
 */
package obnonex;

import java.io.File;

/**
 * Obnonex Messages for the agent. (Error, log etc...)
 */
public final class Messages {

    /**
     * This display name is joined into several messages below when the class initialises, so
     * changing it changes all of them.
     */
    private final static String OBNONEX_AGENT_NAME = "Obnonex Agent";

    /**
     * A multi-line ASCII banner that ends with a blank line; each backslash is doubled so that it
     * prints as a single one.
     */
    public static final String BANNER =
"                         _       _\n" +
"   _    _____ ________ _/ /____ / /__   Obnonex Application Security Technologies \n" +
"  | |/|/ / _ `/ __/ _ `/ __/ -_)  '_/   Copyright 2020 / All Rights Reserved \n" +
"  |__,__/\\_,_/_/  \\_,_/\\__/\\__/_/\\_\\    www.vendor.example / @vendor \n\n";

    public static final String WEB_INFO_PREFIX="See https://www.vendor.example/ for more details";
    public static final String OBNONEX_ERROR_PREFIX ="Obnonex error: ";
    public static final String OBNONEX_WARNING_PREFIX ="Obnonex warning: ";
    public static final String DEBUG_PREFIX ="DEBUG exception: ";

    /**
     * Appended after an error text to point at the system property that turns on detailed startup
     * output.
     */
    public final static String ERROR_DETAILS_SUFFIX=", or enable -Dcom.obnonex.ShowStart=true for more details.";

    public static final String OBNONEX_ACTIVATION ="Activating Obnonex ARMR, please wait.";


    /**
     * Package-private, so only classes in package obnonex can use this message.
     */
    static final String AGENT_INTIALIZED_EXCEPTION =
        OBNONEX_AGENT_NAME + " already initialized.";

    /**
     * Also package-private; the text reports that the agent was not attached when the JVM started.
     */
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION =
        OBNONEX_AGENT_NAME + " must be loaded at JVM startup.";

    public static final String OBNONEX_HOME_IS_NOT_DEFINED_EXCEPTION =
                "\"ObnonexHome\" is not defined, please define a \"com.obnonex.ObnonexHome\" property.";

    public static final String LINKAGE_ERROR_CLASSES_NOT_LOADING_FROM_OBNONEX_JAR =
            "Obnonex classes not loading from \"obnonex.jar\".";

    public static final String OBNONEX_JAR_MUST_BE_FIRST_EXCEPTION =
            "\"obnonex.jar\" must be the first Java Agent in the JVM command line.";

    public static final String LEGACY_LAUNCH_MODE_WARNING =
            OBNONEX_AGENT_NAME + " is using legacy launch mode. Advanced launch mode is recommended.";

    /**
     * Unlike most texts here, these registration messages already begin with an info label, so
     * they need no prefix added.
     */
    public static final String NEW_INSTANCE =
            "Obnonex info: New Instance detected. Registering with Management Console ...";

    public static final String NEW_INSTANCE_AWAITING_RULES =
            "Obnonex info: Instance awaiting configuration update from Management Console.";

    public static final String NEW_INSTANCE_APPLIER_RULES =
            "Obnonex info: Security Rules received and applied.";

    public static final String CONTROLER_UNAVAILABLE_RETRY =
            "Obnonex info: Management Console is unavailable at present. Instance will try to reconnect later.";

    public static final String UNKNOWN_PRODUCT =
            "Product configured is not one of \"Upgrade\", \"Patch\" or \"Secure\". Please verify your configuration.";

    public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";

    public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE =
            OBNONEX_AGENT_NAME + " was unable to correctly set the configuration files.";

    /**
     * A private constructor, because the class only groups static members.
     */
    private Messages() {
    }

    public static String invalidObnonexHomeException(File obnonexHome) {
        // The File is joined through its toString, so the message shows the path as given; a null
        // argument prints as the word null.
        return "Invalid \"ObnonexHome\"=" + obnonexHome + "\". Property value must be a readable directory.";
    }

    public static String obnonexFileNotFound(final File file) {
        return "\"" +file+"\" does not exist, or cannot be read.";
    }

    public static String unsupportedJavaVersion(final int version) {
        // The number is shown exactly as passed; for example, 9 gives "Unsupported Java version 9.
        // ..."
        return "Unsupported Java version " + version +". Obnonex requires Java SE 7, 8, 11 or later.";
    }

    public static String unknownJavaVersion(final String javaVersion) {
        return "Unknown Java version \"" + javaVersion + "\".";
    }

    public static String connectionNotConfiguredCorrectly(final String type) {
        // type names the connection whose trust-store setup failed; the text says that connection
        // goes ahead without being secure.
        return "\"" + type + "\" is not configured correctly." +
                " Connection will not be secure despite having custom trust store defined.";
    }

    public static String warnRentryToMain(final String arguments) {
        return "Reentry to main with args: " + arguments;
    }

    public static String warnConsoleLogInitialization(final Exception e) {
        // Joining the exception uses its toString, which gives the class name followed by the
        // message.
        return "Console log file initialization failed: " + e;
    }

    public static String warnIgnoringArgument(final String argument) {
        // The argument is quoted as given, and the text says host options must come before
        // obnonex.Container.
        return "Ignoring option \"" + argument + "\". Host options must come before obnonex.Container.";
    }

    public static String newInstanceId(final String id) {
        return "Obnonex info: Registration successful. Assigned Instance id: " + id + ".";
    }

    public static String instanceNeedAcknowledge(final String url) {
        return "Obnonex info: Instance awaiting authorisation. Visit Management Console at " + url + " ...";
    }

    public static String invalidAgentEnvironment(final String agentEnv) {
        return "Invalid environment was selected: \"" + agentEnv + "\".";
    }

    public static String warnFailedToGetPid(Exception pidException) {
        // Only the exception's message is shown, and a null message appears as the word null;
        // pidException itself must be non-null, or getMessage throws NullPointerException.
        return "Failed to get PID for log file(s), setting it to -1. " + pidException.getMessage();
    }

    public static String warnAllowingHostJavaAgent(String arg) {
        return "Allowing host javaagent: " + arg;
    }

    public static String warnAllowingHostProperty(String arg) {
        return "Allowing host property " + arg;
    }

    public static String warnIgnoringAdvancedLaunchModeOption(String arg) {
        return "Ignoring option that requires advanced launch mode: " + arg;
    }

    public static String warnTransformingCommand(String provided, String transformed) {
        return "Transforming command argument " + provided + " to " + transformed;
    }

    public static String warnTransformingJavaClassPath(String provided, String transformed) {
        // Both values are shown after the same property prefix; provided a.jar and transformed
        // b.jar give "... -Djava.class.path=a.jar to -Djava.class.path=b.jar".
        return "Transforming guest property -Djava.class.path=" + provided +
                " to " + "-Djava.class.path=" + transformed ;
    }
}
