package valvirel.host.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts obnonex.jar as a user would: java -javaagent:obnonex.jar obnonex.Container -cp app Main args. */
class LaunchIT {

    private static final String RULES = "app(\"Launch\") { requires(version: ARMR/2.3)\n"
            + "  process(\"Deny shells\") { execute(\"/bin/sh\")  protect(message: \"shell denied\") } }\n";

    @TempDir
    Path dir;

    @Test
    void runsTheGuestWithItsRulesLoaded() throws Exception {
        Path rules = Files.writeString(dir.resolve("rules.armr"), RULES);
        Result r = launch(rules, "sample.Guest", "a", "b");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("guest a b"), r.output);
        String log = Files.readString(dir.resolve("security.log"));
        assertTrue(log.contains("Deny shells|Load Rule") && log.contains("Deny shells|Link Rule"), log);
    }

    @Test
    void exitsWithTheGuestsStatus() throws Exception {
        assertEquals(3, launch(null, "sample.Guest", "exit", "3").status);
        Result thrown = launch(null, "sample.Guest", "throw");
        assertEquals(1, thrown.status);
        assertTrue(thrown.output.contains("Exception in thread \"main\" java.lang.IllegalStateException: guest failed"),
                thrown.output);
    }

    @Test
    void refusesToStartWithoutAGuest() throws Exception {
        Result none = launch(null);
        assertNotEquals(0, none.status);
        assertTrue(none.output.contains("Cannot start the plugin without args"), none.output);
        Result unknown = launch(null, "sample.NoSuchGuest");
        assertEquals(1, unknown.status);
        assertTrue(unknown.output.contains("Could not find or load main class sample.NoSuchGuest"), unknown.output);
    }

    @Test
    void anInvalidRulesFileStopsTheStart() throws Exception {
        Path rules = Files.writeString(dir.resolve("rules.armr"), "app(\"Broken\") { requires(version: ARMR/2.3) dns( }");
        Result r = launch(rules, "sample.Guest", "a");
        assertNotEquals(0, r.status);
        assertFalse(r.output.contains("guest a"), r.output);
    }

    private Result launch(Path rules, String... guest) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("obnonex.jar"),
                "-Dcom.obnonex.log.fileName=" + dir.resolve("security.log")));
        if (rules != null) {
            command.add("-Dcom.obnonex.rules.local=" + rules);
        }
        command.add("obnonex.Container");
        if (guest.length > 0) {
            command.addAll(List.of("-cp", new File("target/test-classes").getAbsolutePath()));
            command.addAll(Arrays.asList(guest));
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), output);
    }

    private static final class Result {
        final int status;
        final String output;

        Result(int status, String output) {
            this.status = status;
            this.output = output;
        }
    }
}
