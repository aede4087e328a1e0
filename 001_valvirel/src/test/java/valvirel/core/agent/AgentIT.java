package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.Messages;

/** Starts obnonex.jar in agent mode as a user would: java -javaagent:obnonex.jar -cp app Main args. */
class AgentIT {

    /**
     * JUnit gives each test a fresh directory, so rules.armr and security.log start anew per test.
     */
    @TempDir
    Path dir;

    @Test
    void startsTheApplicationWithItsRulesLoaded() throws Exception {
        // the node id saved in the properties file is a flag like any other
        Path properties = Files.writeString(dir.resolve("obnonex.properties"), "com.obnonex.NodeId=node-7\n");
        // The socket rule only has to load and link here; the log lines checked below show both
        // steps.
        String out = run(0, "", rules("socket(\"Deny\") { connect(\"127.0.0.1:1\") protect() }"),
                "-Dcom.obnonex.ObnonexProperties=" + properties, "-cp", new File("target/test-classes").getAbsolutePath(),
                "sample.Guest", "a", "b");
        assertTrue(out.contains("guest a b"), out);
        String log = Files.readString(dir.resolve("security.log"));
        assertTrue(log.contains("|Deny|Load Rule|") && log.contains("|Deny|Link Rule|"), log);
        assertTrue(log.contains("nodeid=node-7"), log);

        // An agent argument of "=other" makes the agent report an unknown product and exit with
        // status 1; no rules file is passed.
        out = run(1, "=other", null, "-cp", "x", "Main");
        assertTrue(out.contains(obnonex.Messages.UNKNOWN_PRODUCT), out);
    }

    @Test
    void socketRulesRefuseConnectAndBind() throws Exception {
        // Both servers listen, so a connect to either port would succeed; only the rule sets
        // denied apart from allowed.
        try (ServerSocket denied = new ServerSocket(0); ServerSocket allowed = new ServerSocket(0)) {
            // A port that was free when checked, so a bind there should fail only because of the
            // No bind rule.
            int free = free();
            String rules = rules("socket(\"No connect\") { connect(\"127.0.0.1:" + denied.getLocalPort() + "\") protect() }\n"
                    + "socket(\"No bind\") { bind(\"127.0.0.1:" + free + "\") protect() }");
            // A refused connect reaches the guest as an IOException with "Connection refused", and
            // a refused bind as a BindException, even though nothing holds that port.
            assertTrue(op(rules, "agentConnect", denied.getLocalPort()).contains("java.io.IOException: Connection refused"));
            assertTrue(op(rules, "agentConnect", allowed.getLocalPort()).contains("connected to /127.0.0.1"));
            assertTrue(op(rules, "agentBind", free).contains("java.net.BindException: Address already in use"));
            assertTrue(op(rules, "agentBind", free()).contains("bound to /127.0.0.1"));
            String log = Files.readString(dir.resolve("security.log"));
            assertTrue(log.contains("|No connect|Execute Rule|") && log.contains("|No bind|Execute Rule|"), log);

            // without its module, the socket hooks are not there to refuse
            String out = op(rules, "agentConnect", denied.getLocalPort(), "-Dcom.obnonex.DisableModules=network");
            // The agent's flag table in the output lists network as boolean false once the module
            // is disabled.
            assertTrue(out.contains("connected to /127.0.0.1") && out.contains("network              boolean  false"), out);
        }
    }

    @Test
    void anUnknownModuleIsReported() throws Exception {
        // The unknown module is reported in upper case as NOSUCH. The run still exits 0 and starts
        // the guest, and the known module taint is switched off.
        String out = run(0, "", null, "-Dcom.obnonex.DisableModules=taint,nosuch", "-cp",
                new File("target/test-classes").getAbsolutePath(), "sample.Guest", "c");
        assertTrue(out.contains(Messages.invalidModule("NOSUCH")) && out.contains("guest c"), out);
        assertTrue(out.contains("taint                boolean  false"), out);
    }

    private String op(String rules, String op, int port, String... flags) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(flags));
        args.addAll(List.of("-cp", System.getProperty("obnonex.jar"), "guest.GuestStandIn", op, "127.0.0.1", "" + port));
        return run(0, "", rules, args.toArray(new String[0]));
    }

    private String rules(String rules) throws Exception {
        // Returns the file path as text, ready for the -D rules flag.
        return Files.writeString(dir.resolve("rules.armr"), "app(\"Agent\") { requires(version: ARMR/2.4)\n" + rules + "\n}\n")
                .toString();
    }

    private static int free() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private String run(int status, String agentArgs, String rules, String... args) throws Exception {
        // Uses the java launcher of the JVM running the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("obnonex.jar") + agentArgs, "-Dcom.obnonex.log.fileName=" + dir.resolve("security.log")));
        if (rules != null) {
            command.add("-Dcom.obnonex.rules.local=" + rules);
        }
        command.addAll(Arrays.asList(args));
        // stderr is merged so guest stack traces end up in the returned text. Reading the output
        // to its end before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(status, p.waitFor(), output);
        return output;
    }
}
