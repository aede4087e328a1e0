/*
 * Launches a separate JVM running the Relay class and waits for it to start, for the Management
 * Console, Elasticsearch or both. Each target is registered once through its setup method, which
 * stores a verified remote URL and a local listen port. startup() then needs at least one target
 * and checks whether a listen port is already taken. If none is taken, it builds the java command
 * line from those fields and the shared Configuration properties, then launches the process. The
 * relay counts as up once every configured listen port can no longer be bound locally.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import obnonex.controller.Controller;
import obnonex.controller.ControllerException;
import obnonex.relay.Relay;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;
import obnonex.safezone.Logger;
import obnonex.utils.StreamGobbler;

/**
 * Responsible to start a JVM process required to relay requests to Management Console or Elasticsearch server.
 */
public class RelayStarter {

    /**
     * The wait loop polls every 500 ms and reports a boot error once the budget drops below zero,
     * which happens after 61 polls (30000 - 61 * 500 = -500).
     */
    private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
    private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30000;

    private final Logger logger;
    private final String obnonexHome;
    private final String obnonexTrustStoreOptional;
    private final String obnonexTrustStorePasswordOptional;

    /**
     * This URL and its listen port are set together by setupManagementConsole, so either both are
     * null or neither is.
     */
    private VerifiedUrl managementConsoleUrl;
    private String managementConsolelistenPort;

    private VerifiedUrl elasticsearchUrl;
    private String elasticsearchListenPort;

    public RelayStarter(Logger logger, String obnonexHome, String obnonexTrustStoreOptional, String obnonexTrustStorePasswordOptional) {
        this.logger = logger;
        this.obnonexHome = obnonexHome;
        this.obnonexTrustStoreOptional = obnonexTrustStoreOptional;
        this.obnonexTrustStorePasswordOptional = obnonexTrustStorePasswordOptional;
    }

    private boolean isMcRelayNeeded() {
        return managementConsoleUrl != null && managementConsolelistenPort != null;
    }

    private boolean isElasticsearchRelayNeeded() {
        return elasticsearchUrl != null && elasticsearchListenPort != null;
    }

    /**
     * The state check runs before the argument checks, so a second call throws
     * IllegalStateException even with bad arguments.
     */
    public void setupManagementConsole(VerifiedUrl managementConsoleUrl, String managementConsolelistenPort) throws ControllerException {
        if (isMcRelayNeeded()) {
            throw new IllegalStateException("Only a single call to setup Management Console is allowed.");
        }
        if (managementConsoleUrl == null || managementConsolelistenPort == null) {
            throw new IllegalArgumentException("To setup Relay for Management Console please speficy both host and port.");
        }
        // Validation runs before any field is assigned, so a rejected port leaves this target
        // unconfigured and the call can be retried.
        validateListenPort(managementConsolelistenPort);

        this.managementConsoleUrl = managementConsoleUrl;
        this.managementConsolelistenPort = managementConsolelistenPort;
    }

    public void setupElasticsearch(VerifiedUrl elasticsearchUrl, String elasticsearchListenPort) throws ControllerException {
        if (isElasticsearchRelayNeeded()) {
            throw new IllegalStateException("Only a single call to setup Elasticsearch is allowed.");
        }
        if (elasticsearchUrl == null || elasticsearchListenPort == null) {
            throw new IllegalArgumentException("To setup Relay to Elasticsearch please speficy both host and port.");
        }
        validateListenPort(elasticsearchListenPort);

        this.elasticsearchUrl = elasticsearchUrl;
        this.elasticsearchListenPort = elasticsearchListenPort;
    }

    public void startup() {
        if (!isMcRelayNeeded() && !isElasticsearchRelayNeeded()) {
            throw new IllegalStateException("RelayStarted is not configured correctly.");
        }

        // The daemon flag decides two things: whether an occupied port means an existing relay to
        // reuse, and whether the child is killed when this JVM exits.
        boolean isDaemon = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse(Controller.PROPERTY_CONTROLLER_RELAY_DAEMON);

        // A single occupied port is enough to stop the launch here. Once launched, startRelay
        // waits until every configured port is occupied.
        if (((isMcRelayNeeded() && isRelayRunning(managementConsolelistenPort)) ||
                (isElasticsearchRelayNeeded() && isRelayRunning(elasticsearchListenPort)))) {
            if (isDaemon) {
                logger.prompt("Relay is already running."); // NOSONAR
                return;
            } else {
                Loader.bootError("Failed to start the Relay. Required port(s) is not available");
            }
        }
        startRelay(makeRelayStartCommand(isDaemon), isDaemon);
    }

    /**
     * Accepts 1025 to 65535. For example, "80" passes isPortValid but fails the second check, and
     * "1024" is rejected as well.
     */
    private static void validateListenPort(String listenPort) throws ControllerException {
        if (!VerifiedUrl.isPortValid(listenPort)) {
            throw new ControllerException("Specified listen port: '" + listenPort + "' is invalid.");
        }
        if (Integer.parseInt(listenPort) <= 1024) {
            throw new ControllerException("Relay port number should be above 1024");
        }
    }

    /**
     * One argument per entry, so a path, host or password may contain a space. Options must come
     * before the main class name, which is added last.
     */
    private List<String> makeRelayStartCommand(boolean isDaemon) {
        final File obnonexJar = new File(obnonexHome, "obnonex.jar");

        List<String> out = new ArrayList<String>();
        out.add(javaBin());
        out.add("-cp");
        out.add(obnonexJar.getAbsolutePath());

        appendControllerParameters(out);
        appendElasticsearchParameters(out);

        // SSL validation defaults to true when the property is absent.
        out.add("-Dcom.obnonex.ControllerSSLCertificateValidation="
                + Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue(Controller.PROPERTY_CONTROLLER_SSL_VALIDATION));

        // The trust store password is passed only together with a trust store path.
        if (obnonexTrustStoreOptional != null) {
            out.add("-Dcom.obnonex.trustStore=" + obnonexTrustStoreOptional);
            out.add("-Dcom.obnonex.trustStorePassword=" + obnonexTrustStorePasswordOptional);
        }

        // The daemon property is added only when true. When it is omitted, the relay starts
        // without it.
        if (isDaemon) {
            out.add("-Dcom.obnonex.ControllerRelayDaemon=" + isDaemon);
        }

        out.add("-Dcom.obnonex.debug.mc=" + logger.isDebugMC());
        // The main class must come after every -D option, or the JVM would treat those options as
        // program arguments.
        out.add(Relay.class.getCanonicalName());
        return out;
    }

    private void appendControllerParameters(final List<String> out) {
        // With no Management Console target, none of its four properties are emitted.
        if(managementConsoleUrl == null) return; // do nothing

        out.add("-Dcom.obnonex.ControllerHost=" + managementConsoleUrl.getHost());
        out.add("-Dcom.obnonex.ControllerPort=" + managementConsoleUrl.getPortNumber());
        out.add("-Dcom.obnonex.ControllerRelayPort=" + managementConsolelistenPort);
        out.add("-Dcom.obnonex.ControllerSecure=" + managementConsoleUrl.isSecure());
    }

    private void appendElasticsearchParameters(final List<String> out) {
        // With no Elasticsearch target, none of its four properties are emitted.
        if(elasticsearchUrl == null) return; //do nothing

        out.add("-Dcom.obnonex.ElasticsearchHost=" + elasticsearchUrl.getHost());
        out.add("-Dcom.obnonex.ElasticsearchPort=" + elasticsearchUrl.getPortNumber());
        out.add("-Dcom.obnonex.ElasticsearchRelayPort=" + elasticsearchListenPort);
        out.add("-Dcom.obnonex.ElasticsearchSecure=" + elasticsearchUrl.isSecure());
    }

    private void startRelay(List<String> relayStartCommand, boolean isDaemon) {
        // keep the trust store password out of the log
        StringBuilder command = new StringBuilder();
        // Arguments are joined with single spaces only for logging. Because the password option is
        // never first, it always has a leading space for the replacement below to match.
        for (String argument : relayStartCommand) {
            command.append(command.length() == 0 ? "" : " ").append(argument);
        }
        String loggedCommand = command.toString();
        if (obnonexTrustStorePasswordOptional != null) {
            loggedCommand = loggedCommand.replace(" -Dcom.obnonex.trustStorePassword=" + obnonexTrustStorePasswordOptional,
                    " -Dcom.obnonex.trustStorePassword=****");
        }
        logger.debug("Relay command: " + loggedCommand);
        try {
            // Passing an array keeps each list entry as exactly one argument, so spaces inside
            // values are not split.
            final Process process = Runtime.getRuntime().exec(relayStartCommand.toArray(new String[relayStartCommand.size()]));

            // Error output is always shown, while standard output is shown only in MC debug mode.
            // Both streams are read while this thread waits for the ports.
            final StreamGobbler errorGobbler  = new StreamGobbler(process.getErrorStream(), "RELAY ERROR > ", true);
            final StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "RELAY OUTPUT > ", logger.isDebugMC());

            errorGobbler.start();
            outputGobbler.start();

            // A non-daemon relay is destroyed when this JVM shuts down, while a daemon relay is
            // left running.
            if (!isDaemon) {
                addShutdownHook(process);
            }

        } catch (IOException e) {
            Loader.bootError("Failed to start the Relay. " + e.getMessage());
        }

        int until = RELAY_STARTUP_SLEEP_LIMIT_MS;

        // Polls until every configured port is occupied or the 30 second budget runs out.
        while (!isRelayRunning()) {
            if (until < 0) {
                Loader.bootError("Unable to start Relay within the time limit of 30 seconds.");
            }
            try {
                Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                // do nothing
            }
            // Interrupts are swallowed, so an interrupted sleep still consumes one interval of the
            // budget.
            until -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
        }
    }

    /**
     * True only when each configured target's port is occupied; unconfigured targets are skipped.
     */
    private boolean isRelayRunning() {
        return ((!isMcRelayNeeded() || isRelayRunning(managementConsolelistenPort)) &&
                (!isElasticsearchRelayNeeded() || isRelayRunning(elasticsearchListenPort)));
    }

    /**
     * an alias to {@code isRelayRunning(Integer.parseInt(listenPort))}
     *
     * @param listenPort port number.
     * @return true if relay is running for a given port.
     */
    private static boolean isRelayRunning(String listenPort) {
        return isRelayRunning(Integer.parseInt(listenPort));
    }

    /**
     * Any process holding the port counts, not just a relay.
     */
    private static boolean isRelayRunning(final int listenPort) {
        return !available(listenPort);
    }

    /**
     * @param port the port to check for availability
     */
    private static boolean available(final int port) {
        if (port < 1 || port > 65535)
            throw new IllegalArgumentException("Invalid start port: " + port);

        ServerSocket ss = null;
        try {
            // Binding succeeds only if nothing else listens on the port. The socket is closed in
            // the finally block, so the check leaves the port free.
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            return true;
        } catch (final IOException e) {
            // do nothing - port in use
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * @return path to {@code java} executable.
     */
    private static String javaBin() {
        // A configured java path takes precedence. Otherwise java.home/bin/java is used, with .exe
        // appended on Windows.
        String property = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_CONTROLLER_RELAY_JAVA_PATH);
        if (property != null) {
            return property;
        }

        return System.getProperty("java.home") + File.separator + "bin" + File.separator + (Configuration.IS_WINDOWS_OS
                ? "java.exe" : "java");
    }

    private static void addShutdownHook(final Process process) {
        // The hook thread runs during JVM shutdown and destroys the child process.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
    }
}
