/*
 * Checks that ProcessBackend and ProcessBuilderBackend start host processes only when the loaded
 * process and filesystem rules allow it. A refused exec surfaces as the IOException the JDK throws
 * for a program it cannot run, and the files a process is redirected from and to are checked as
 * reads and writes.
 */
package valvirel.host.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.TestRules;

class ProcessBackendTest {

    @Test
    void execRunsOrIsRefused() throws Exception {
        TestRules.load("process(\"NoTrue\") { execute(\"/usr/bin/true\") protect() }");
        ProcessBackend echo = exec("/usr/bin/echo", "hi");
        // setupInput has to run before readIn, which here reads what the child prints.
        echo.setupInput();
        byte[] out = new byte[8];
        // echo prints "hi" and a newline, three bytes, which this single read returns into the
        // eight-byte buffer.
        assertEquals(3, echo.readIn(out, 0, out.length));
        assertEquals(0, echo.waitFor());
        long before = TestRules.events("NoTrue");
        // The refusal is worded like the JDK's own failure to start a program, and it adds one
        // NoTrue event.
        IOException e = assertThrows(IOException.class, () -> exec("/usr/bin/true"));
        assertTrue(e.getMessage().startsWith("Cannot run program"), e.getMessage());
        assertEquals(before + 1, TestRules.events("NoTrue"));
    }

    @Test
    void redirectFilesAreCheckedAsReadsAndWrites(@TempDir Path dir) throws Exception {
        TestRules.load("filesystem(\"NoSecret\") { read(\"" + dir + "/secret*\") protect() }\n"
                + "filesystem(\"NoOut\") { write(\"" + dir + "/out*\") protect() }");
        Files.writeString(dir.resolve("in.txt"), "text");
        Files.writeString(dir.resolve("secret.txt"), "s");
        assertEquals(0, cat(dir, "in.txt", "res.txt").waitFor());
        assertEquals("text", Files.readString(dir.resolve("res.txt")));
        // Redirecting input from a read-protected file or output to a write-protected file both
        // fail with IOException.
        assertThrows(IOException.class, () -> cat(dir, "secret.txt", "res.txt"));
        assertThrows(IOException.class, () -> cat(dir, "in.txt", "out.txt"));
    }

    private static ProcessBackend exec(String... command) throws IOException {
        return ProcessBackend.attachToPrime(new RuntimeBackend(), command, null, null, null);
    }

    private static ProcessBackend cat(Path dir, String in, String out) throws IOException {
        // Standard input comes from a file in dir and standard output goes to another, which the
        // rules check as a read and a write; the third stream is a pipe.
        return new ProcessBuilderBackend().startProcessInHost(new String[] {"/usr/bin/cat"}, null, null,
                "READ", dir.resolve(in).toString(), "WRITE", dir.resolve(out).toString(), "PIPE", null, false, null);
    }
}
