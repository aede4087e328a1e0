/*
 * Launches the agent jar in a fresh JVM, as a user would, and checks the guest's output, its exit
 * status and the security log. start builds the command in a fixed order: the JDK's java, the
 * agent, the container home, any extra -D options, the rules file if given, the container main
 * class, then the classpath, guest class and arguments. launch waits for the child and pairs its
 * exit status with all it printed in a Result. The tests cover loading every rule type, reloading
 * an edited rules file, event throttling, exit status, and refusal on bad input.
 */
package valvirel.host.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Starts obnonex.jar as a user would: java -javaagent:obnonex.jar obnonex.Container -cp app Main args. */
class LaunchIT {

    /** One rule of every type. */
    private static final String RULES = "app(\"Launch\") { requires(version: ARMR/2.4)\n"
            + "  dns(\"Block evil\") { lookup(\"*.evil.example.com\") protect() }\n"
            + "  filesystem(\"Deny shadow\") { read(\"/etc/shadow\") protect() }\n"
            + "  http(\"Same origin\") { request(\"/app\") csrf(same-origin, hosts: [\"example.com\"]) protect() }\n"
            + "  library(\"Libs\") { load(\"/opt/lib.so\") allow() }\n"
            + "  marshal(\"Harden\") { deserialize(java, xml) protect() }\n"
            + "  patch(\"Fix\") { function(\"a.B.c()V\", checksums: [\"ab12\"]) code(language: java) {{ return; }} }\n"
            + "  process(\"Deny shells\") { execute(\"/bin/sh\")  protect(message: \"shell denied\") }\n"
            + "  sanitization(\"Sanitize\") { undetermined(values: safe) detect() }\n"
            + "  socket(\"Upgrade\") { accept(\"0.0.0.0:8443\") allow(upgrade-tls: any) }\n"
            + "  sql(\"Injection\") { database(any) injection(attempts) input(httprequest) detect() } }\n";

    /** A traversal rule on tainted paths of the given kinds. */
    private static final String TRAVERSAL = "app(\"Reload\") { requires(version: ARMR/2.4)\n"
            + "  filesystem(\"%s\") { traversal(%s) input(httprequest) protect() } }\n";

    /**
     * Each test gets a fresh directory for its rules file and security log.
     */
    @TempDir
    Path dir;

    /**
     * Runs once with the log file named directly by a property and once through an XML logging
     * config; in both cases every rule must be logged as loaded and linked.
     */
    @ParameterizedTest(name = "log named by the {0}")
    @ValueSource(strings = {"properties", "xml"})
    void runsTheGuestWithEveryRuleTypeLoaded(String config) throws Exception {
        Path rules = Files.writeString(dir.resolve("rules.armr"), RULES);
        Path xml = Files.writeString(dir.resolve("log.xml"),
                "<logging><logProps logFile=\"SECURITYLOG\"><fileName>logs/xml.log</fileName></logProps></logging>");
        Path log = config.equals("xml") ? dir.resolve("logs/xml.log") : dir.resolve("security.log");
        Result r = launch(List.of(config.equals("xml") ? "-Dcom.obnonex.log.properties=" + xml
                : "-Dcom.obnonex.log.fileName=" + log), rules, "sample.Guest", "a", "b");
        // The child's output is the failure message, so a failed run shows what the guest printed.
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("guest a b"), r.output);
        String text = Files.readString(log);
        for (String rule : List.of("Block evil", "Deny shadow", "Same origin", "Libs", "Harden", "Fix", "Deny shells",
                "Sanitize", "Upgrade", "Injection")) {
            // Every rule in RULES must log both a Load Rule and a Link Rule line, found as the
            // rule name followed by a bar.
            assertTrue(text.contains(rule + "|Load Rule") && text.contains(rule + "|Link Rule"), rule + "\n" + text);
        }
    }

    @Test
    void anEditedRulesFileDecidesFromThenOn() throws Exception {
        // The first rules refuse only relative traversal; the guest is told to wait for the go
        // file, and it prints waiting when it gets there.
        Path rules = Files.writeString(dir.resolve("rules.armr"), String.format(TRAVERSAL, "Relative", "relative"));
        Path target = Files.writeString(dir.resolve("target.txt"), "x");
        Path go = dir.resolve("go");
        Process p = start(List.of("-Dcom.obnonex.log.fileName=" + dir.resolve("security.log"),
                "-Dcom.obnonex.rules.autoreload=true"), rules, "sample.Guest", "wait", go.toString(), target.toString());
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        // Reads up to the waiting line, so the rules file is edited only once the guest has
        // reached its wait.
        for (String line = out.readLine(); line != null && !line.equals("waiting"); line = out.readLine()) {
            output.append(line).append('\n');
        }
        // With autoreload on, overwriting the file swaps in a rule that refuses absolute traversal
        // as well.
        Files.writeString(rules, String.format(TRAVERSAL, "Both", "relative, absolute"));
        String log = "";
        // Polls the log every 200 ms for up to 20 seconds until the new rule is linked; if it
        // never is, the loop just ends and the log check below fails.
        for (long end = System.currentTimeMillis() + 20000; !log.contains("Both|Link Rule") && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            log = Files.readString(dir.resolve("security.log"));
        }
        // Creating go releases the guest, which then runs under the reloaded rule.
        Files.createFile(go);
        // Reads until the child closes its output, so all it printed is collected before waitFor.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            output.append(line).append('\n');
        }
        assertEquals(0, p.waitFor(), output.toString());
        // the absolute path passes the first rule and is refused by the second
        assertTrue(output.toString().matches("(?s).*opened .*target.txt.*path traversal refused: .*target.txt.*"), output.toString());
        // The old rule must be unlinked and unloaded, and the new one loaded and linked.
        for (String event : List.of("Relative|Unlink Rule", "Relative|Unload Rule", "Both|Load Rule", "Both|Link Rule")) {
            assertTrue(log.contains(event), event + "\n" + log);
        }
    }

    @Test
    void theEventsOfOneRuleAreThrottled() throws Exception {
        Path rules = Files.writeString(dir.resolve("rules.armr"), String.format(TRAVERSAL, "Both", "relative, absolute"));
        Path target = Files.writeString(dir.resolve("target.txt"), "x");
        // Allows at most one event per rule, counted over a 60-second window.
        Result r = launch(List.of("-Dcom.obnonex.log.fileName=" + dir.resolve("security.log"), "-Dcom.obnonex.MaxEventsPerRule=1",
                "-Dcom.obnonex.MaxEventsDelay=60"), rules, "sample.Guest", "wait", target.toString(), target.toString());
        assertEquals(0, r.status, r.output);
        // Reduces each Execute Rule line of the Both rule to "threshold" when it carries the
        // threshold reason, to "deny" when it records a protect decision, and otherwise keeps the
        // whole line so that a failure shows it.
        List<String> events = Files.readAllLines(dir.resolve("security.log")).stream()
                .filter(l -> l.contains("Both|Execute Rule")).map(l -> l.contains("reason=Events count reached 1 threshold.")
                        ? "threshold" : l.contains("act=protect") ? "deny" : l).toList();
        // the second event passes the limit: the threshold is logged once, and the event goes no further than the file
        assertEquals(List.of("deny", "threshold", "deny"), events);
    }

    @Test
    void exitsWithTheGuestsStatus() throws Exception {
        // the launcher halts the JVM: the guest's exit does not go on to run its shutdown hook
        Result exited = launch(null, "sample.Guest", "exit", "3");
        assertEquals(3, exited.status, exited.output);
        assertFalse(exited.output.contains("guest hook ran"), exited.output);
        Result thrown = launch(null, "sample.Guest", "throw");
        // An exception thrown from the guest's main gives status 1 and the JVM's usual
        // uncaught-exception message.
        assertEquals(1, thrown.status);
        assertTrue(thrown.output.contains("Exception in thread \"main\" java.lang.IllegalStateException: guest failed"),
                thrown.output);
    }

    @Test
    void refusesToStartWithoutAGuest() throws Exception {
        // With no guest arguments, start adds neither classpath nor class, so the container has
        // nothing to run.
        Result none = launch(null);
        assertNotEquals(0, none.status);
        assertTrue(none.output.contains("Cannot start the plugin without args"), none.output);
        // An unknown guest class exits with 1 and the java launcher's usual wording.
        Result unknown = launch(null, "sample.NoSuchGuest");
        assertEquals(1, unknown.status);
        assertTrue(unknown.output.contains("Could not find or load main class sample.NoSuchGuest"), unknown.output);
    }

    @Test
    void anInvalidRulesFileStopsTheStart() throws Exception {
        // The rules end inside an unclosed dns(, so they cannot be parsed.
        Path rules = Files.writeString(dir.resolve("rules.armr"), "app(\"Broken\") { requires(version: ARMR/2.3) dns( }");
        Result r = launch(rules, "sample.Guest", "a");
        assertNotEquals(0, r.status);
        // The error names the rules file and the line, and the guest never starts.
        assertTrue(r.output.contains("Invalid rules in " + rules + ": line 1:"), r.output);
        assertFalse(r.output.contains("guest a"), r.output);
    }

    private Result launch(Path rules, String... guest) throws Exception {
        // The only default option sends the security log into the temp directory.
        return launch(List.of("-Dcom.obnonex.log.fileName=" + dir.resolve("security.log")), rules, guest);
    }

    private Result launch(List<String> options, Path rules, String... guest) throws Exception {
        Process p = start(options, rules, guest);
        // Reads all output before waitFor, since a child blocked on a full pipe would never exit.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), output);
    }

    private Process start(List<String> options, Path rules, String... guest) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("obnonex.jar"),
                "-Dcom.obnonex.ContainerHome=" + System.getProperty("java.home")));
        command.addAll(options);
        if (rules != null) {
            command.add("-Dcom.obnonex.rules.local=" + rules);
        }
        command.add("obnonex.Container");
        // Classpath and guest are added only when a guest is given, which
        // refusesToStartWithoutAGuest relies on.
        if (guest.length > 0) {
            // Guest classes come from target/test-classes, resolved against the current directory.
            command.addAll(List.of("-cp", new File("target/test-classes").getAbsolutePath()));
            command.addAll(Arrays.asList(guest));
        }
        // Standard error is merged into the output stream, so the checks also see exception and
        // launcher messages.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * The exit status and combined output of a finished child.
     */
    private static final class Result {
        final int status;
        final String output;

        Result(int status, String output) {
            this.status = status;
            this.output = output;
        }
    }
}
