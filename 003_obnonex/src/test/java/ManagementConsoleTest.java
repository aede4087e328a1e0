/*
 * Integration tests that run the agent side in a child JVM against local console and Elasticsearch
 * servers, then check what both sides saw. Each test starts the servers, launches a child with
 * -Dcom.obnonex options pointing at them, and reads the child's merged output through Agent,
 * polling up to 30 seconds for an expected text or server state. A temporary home directory holds
 * the instance properties and the downloaded rules. @AfterEach kills every child and stops the
 * servers, so no process outlives its test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.HostEvents;
import obnonex.Product;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerInitializer;

/**
 * ControllerInitializer against the stand-ins (stubs/console). The agent side runs in its own JVM (main below),
 * since its settings are read when its classes load.
 */
class ManagementConsoleTest {

    /**
     * The rules text the servers hand out; the first test compares the downloaded file with it.
     */
    static final String RULES = "version: 2.4\n";

    @TempDir
    Path home;
    StandInServers servers;
    final List<Agent> agents = new ArrayList<>();

    /** The agent side: queues two events, starts the console connection, then lives for its daemon jobs. */
    public static void main(String[] args) throws Exception {
        // Queued before the connection starts, so the dispatcher has exactly these two to send, in
        // this order.
        HostEvents.getInstance().add("CEF:0|obnonex|test|first");
        HostEvents.getInstance().add("CEF:0|obnonex|test|second");
        try {
            // Blocks while the node waits for assignment, which is why the first test sees no
            // STARTED line until it assigns the node.
            ControllerInitializer.initializeCommunicationWithMC(Product.SECURE, System.getProperty("com.obnonex.ObnonexHome"), new String[] {"app.jar", "-x"});
            // The second part asks the process default hostname verifier about a foreign host; a
            // refusal prints true, showing host names are still checked outside the console
            // connection.
            System.out.println("STARTED rules.local=" + System.getProperty("com.obnonex.rules.local") + " other HTTPS checks hosts "
                    + !HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));
            // Keeps the JVM alive for background jobs such as event sending; @AfterEach kills it
            // earlier.
            Thread.sleep(60_000);
        } catch (ControllerException e) {
            System.out.println("FAILED " + e.getMessage());
            // Exit code 2 marks a failed start; Agent.failure requires exactly this value.
            System.exit(2);
        }
    }

    /**
     * Only the first test passes false and assigns its node by hand; the others pass true. Both
     * start arguments are 0, and the actual ports are read back through consolePort and esPort.
     */
    StandInServers servers(boolean assign) throws Exception {
        Path rules = Files.writeString(home.resolve("served.armr"), RULES);
        servers = new StandInServers("secret", rules, assign, "elastic:changeme");
        servers.start(0, 0);
        return servers;
    }

    Agent agent(String... props) throws IOException {
        // Same java binary and class path as this test, so the child finds both the agent classes
        // and this class's main.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        List<String> all = new ArrayList<>(List.of("ObnonexHome=" + home, "ControllerPresent=true", "ControllerHost=127.0.0.1",
                "ControllerPort=" + servers.consolePort(), "ControllerSecure=false", "ControllerKey=secret",
                "ElasticsearchHost=127.0.0.1", "ElasticsearchPort=" + servers.esPort(),
                "ElasticsearchUsername=elastic", "ElasticsearchPassword=changeme"));
        // Appended after the defaults; for a repeated -D key the later option wins, so e.g.
        // ControllerKey=wrong replaces the default key.
        all.addAll(List.of(props));
        all.forEach(p -> cmd.add("-Dcom.obnonex." + p));
        cmd.add(ManagementConsoleTest.class.getName());
        // Standard error is merged into standard output, so severe lines ("Obnonex error: ...")
        // are captured too.
        Agent agent = new Agent(new ProcessBuilder(cmd).redirectErrorStream(true).start());
        agents.add(agent);
        return agent;
    }

    @AfterEach
    void stop() {
        // Forcible, since children sleep for a minute after starting.
        agents.forEach(a -> a.process.destroyForcibly());
        if (servers != null) servers.stop();
    }

    static final class Agent {
        final Process process;
        /**
         * A StringBuffer, because the reader thread appends while test code reads.
         */
        final StringBuffer out = new StringBuffer();

        Agent(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Collects lines until the child closes its output, which happens when it
                    // ends.
                    for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
                } catch (IOException e) {
                    // process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void await(BooleanSupplier condition, String what) throws InterruptedException {
            // Checks every 100 ms for up to 30 seconds, then fails with the output collected so
            // far.
            for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100)) {
                if (System.currentTimeMillis() > end) fail("no " + what + " in:\n" + out);
            }
        }

        void awaitOutput(String text) throws InterruptedException {
            await(() -> out.toString().contains(text), text);
        }

        String failure() throws InterruptedException {
            // Waits for the child to exit and requires exit code 2, the value main uses for a
            // ControllerException.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), out::toString);
            assertEquals(2, process.exitValue(), out::toString);
            return out.toString();
        }
    }

    String instanceProperties() throws IOException {
        return Files.readString(home.resolve("obnonex.properties"));
    }

    @Test
    void registersWaitsForAssignmentDownloadsRulesAndSendsEventsInOneBulk() throws Exception {
        // Nodes are not assigned automatically here, so the agent stops at the pending status.
        servers(false);
        Agent agent = agent();
        agent.awaitOutput("Instance awaiting authorisation");
        // Registration has already saved node-1 in the instance properties, before any assignment.
        assertTrue(instanceProperties().contains("com.obnonex.NodeId=node-1\n"), agent.out::toString);
        assertTrue(agent.out.toString().contains("Assigned Instance id: node-1"));
        // At least one status check has arrived; the extra second shows the agent keeps waiting
        // instead of starting.
        agent.await(() -> !servers.statusRequests.isEmpty(), "pending status check");
        Thread.sleep(1000);
        assertFalse(agent.out.toString().contains("STARTED"), "goes on while pending");

        // Assigns the node through the servers' admin route, after which the agent goes on to
        // start.
        HttpURLConnection assign = (HttpURLConnection) new URL("http://127.0.0.1:" + servers.consolePort() + "/admin/nodes/node-1/assign").openConnection();
        assign.setRequestMethod("POST");
        assertEquals(200, assign.getResponseCode());

        // toRealPath, because the agent prints the canonical rules path, which can differ from the
        // temporary path, e.g. through a symbolic link.
        Path rules = home.toRealPath().resolve("rules.armr");
        agent.awaitOutput("STARTED rules.local=" + rules);
        assertEquals(RULES, Files.readString(rules));
        agent.await(() -> servers.documents.size() == 2, "two documents in Elasticsearch");
        // Both queued events arrived in a single bulk request, first event first.
        assertEquals(1, servers.bulkRequests.get());
        String[] first = servers.documents.get(0);
        assertTrue(first[0].startsWith("event-"), first[0]);
        assertEquals("node-1", StandInServers.field(first[1], "nodeId"));
        assertEquals("CEF:0|obnonex|test|first", StandInServers.field(first[1], "event"));
    }

    @Nested
    class StatusAndErrors {

        @Test
        void wrongKeyIsRefused() throws Exception {
            servers(true);
            // The wrong key is answered with 403 during registration, and no node is created.
            String out = agent("ControllerKey=wrong").failure();
            assertTrue(out.contains("FAILED Failure while trying to register an Instance") && out.contains("[403]"), out);
            assertTrue(servers.nodes.isEmpty());
        }

        @Test
        void badCredentialsAreRefused() throws Exception {
            // A known node whose password is "right", while the agent offers "wrong".
            servers(true).nodes.put("node-7", new StandInServers.Node("node-7", "right", true));
            String out = agent("NodeId=node-7", "NodePassword=wrong").failure();
            assertTrue(out.contains("FAILED Invalid credentials"), out);
        }

        @Test
        void unknownNodeRegistersAgain() throws Exception {
            servers(true);
            // Credentials of a node the servers do not know: the agent must register again and
            // replace only these two lines, keeping the comment line.
            Files.writeString(home.resolve("obnonex.properties"), "# instance\ncom.obnonex.NodeId=gone\ncom.obnonex.NodePassword=old\n");
            Agent agent = agent();
            agent.awaitOutput("STARTED");
            assertEquals("# instance\ncom.obnonex.NodeId=node-1\ncom.obnonex.NodePassword=" + servers.nodes.get("node-1").password + "\n", instanceProperties());
        }

        @Test
        void consoleDownFailsOrIsIgnored() throws Exception {
            servers(true);
            int closedPort;
            // Binds and then releases a port, so nothing is likely to listen on it and connections
            // are refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            // By default an unreachable console ends the agent with the registration error.
            String out = agent("ControllerPort=" + closedPort).failure();
            assertTrue(out.contains("FAILED Failure while trying to register an Instance: Connection refused"), out);
            // the console's certificate validation turned off leaves the process's other HTTPS connections checked
            Agent ignoring = agent("ControllerPort=" + closedPort, "ControllerUnavailableAction=IGNORE", "ControllerSecure=true",
                    "ControllerSSLCertificateValidation=false");
            // With IGNORE the error is logged but start-up goes on, and the printed check shows
            // other hosts' names are still verified.
            ignoring.awaitOutput("other HTTPS checks hosts true");
            assertTrue(ignoring.out.toString().contains("Obnonex error: Failure while trying to register"), ignoring.out::toString);
        }

        @Test
        void theRelayStartsFromAHomeWithASpace() throws Exception {
            servers(true);
            Path relayHome = Files.createDirectories(home.resolve("relay home"));
            // its obnonex.jar names the relay's classes in its manifest
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            StringBuilder classPath = new StringBuilder();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                // Class-Path entries are space-separated URLs, so each path becomes a file URI,
                // and the space in "relay home" is encoded as %20.
                classPath.append(Paths.get(entry).toUri()).append(' ');
            }
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
            // An empty jar that holds only the manifest.
            new JarOutputStream(Files.newOutputStream(relayHome.resolve("obnonex.jar")), manifest).close();
            int relayPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                relayPort = socket.getLocalPort();
            }
            // ControllerRelay routes console traffic through a relay on relayPort; reaching
            // STARTED with one registered node shows the relay forwarded the requests.
            agent("ObnonexHome=" + relayHome, "ControllerRelay=true", "ControllerRelayPort=" + relayPort).awaitOutput("STARTED");
            assertEquals(1, servers.nodes.size());
        }

        @Test
        void withoutElasticsearchEventsGoToTheConsole() throws Exception {
            servers(true);
            // Without Elasticsearch, events go to the console's events route in queue order, and
            // no bulk request is made.
            Agent agent = agent("ElasticsearchPresent=false");
            agent.await(() -> servers.events.size() == 2, "two events at the console");
            assertEquals("CEF:0|obnonex|test|second", StandInServers.field(servers.events.get(1), "event"));
            assertEquals(0, servers.bulkRequests.get());
        }
    }
}
