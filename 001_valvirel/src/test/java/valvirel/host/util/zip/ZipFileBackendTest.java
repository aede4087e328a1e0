/*
 * Tests that the file-system rules loaded through TestRules govern access: opening a zip or jar
 * through ZipFileBackend counts as a read, and read and write rules with path wildcards decide
 * what a FileEntitySecurityWrapper reports. Each test builds its files in a fresh temporary
 * directory and loads rules naming paths in it. It reads the event counters before and after the
 * guarded calls, so counts left by earlier tests do not matter.
 */
package valvirel.host.util.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.TestRules;
import valvirel.host.jaf.FileEntitySecurityWrapper;

class ZipFileBackendTest {

    @TempDir
    Path dir;

    @Test
    void openingIsAReadUnderTheRules() throws Exception {
        // Both archives hold the same single entry and differ only by name, so only the secret*
        // pattern tells them apart.
        String zip = zip("a.zip"), secret = zip("secret.jar");
        TestRules.load("filesystem(\"NoSecretZip\") { read(\"" + dir + "/secret*\") protect() }");
        ZipFileBackend backend = ZipFileBackend.openZip(zip, ZipFile.OPEN_READ, "UTF-8");
        // One entry, as written by the zip helper.
        assertEquals(1, backend.size());
        assertTrue(backend.getEntry("x.txt") != null);
        backend.close();
        ZipFileBackend.openJar(zip, true, ZipFile.OPEN_READ).close();
        // Taken after the allowed opens, so the check below counts only the two refused ones.
        long before = TestRules.events("NoSecretZip");
        // A refusal surfaces as FileNotFoundException for both the zip and the jar entry point.
        assertThrows(FileNotFoundException.class, () -> ZipFileBackend.openZip(secret, ZipFile.OPEN_READ, null));
        assertThrows(FileNotFoundException.class, () -> ZipFileBackend.openJar(secret, false, ZipFile.OPEN_READ));
        // Each refused open adds one event under the rule's name.
        assertEquals(before + 2, TestRules.events("NoSecretZip"));
    }

    @Test
    void pathWildcards() throws Exception {
        // One rule guards reads of .log files under logs, the other guards writes to anything
        // under conf, and the second is set not to log.
        TestRules.load("filesystem(\"NoLogs\") { read(\"" + dir + "/logs/*.log\") protect() }\n"
                + "filesystem(\"NoConf\") { write(\"" + dir + "/conf/*\") protect(log: false) }");
        long logged = TestRules.events("NoLogs|Execute Rule"), unlogged = TestRules.events("NoConf|Execute Rule");
        assertFalse(file("logs/a.log").canRead());
        assertTrue(file("logs/a.txt").canRead());
        // A read rule leaves writes to the same file allowed; the conf rule likewise leaves reads
        // allowed, as checked further down.
        assertTrue(file("logs/a.log").canWrite());
        assertFalse(file("conf/app.xml").canWrite());
        assertEquals(logged + 1, TestRules.events("NoLogs|Execute Rule"));
        // With log: false the write is still refused but no event is recorded.
        assertEquals(unlogged, TestRules.events("NoConf|Execute Rule"), "log: false");
        assertTrue(file("conf/app.xml").canRead());
        // The pattern is tied to the logs directory, so a .log file elsewhere stays readable.
        assertTrue(file("other/a.log").canRead());
    }

    /**
     * Wraps a path under the temporary directory, passing its full path string along with the
     * file.
     */
    private FileEntitySecurityWrapper<File> file(String name) {
        File file = dir.resolve(name).toFile();
        return new FileEntitySecurityWrapper<File>(file, file.getPath());
    }

    /**
     * Writes an archive whose only entry, x.txt, holds the single byte 'x', and returns its path.
     * Closing the stream in try-with-resources writes the archive's directory before anything
     * opens the file.
     */
    private String zip(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("x.txt"));
            out.write('x');
        }
        return file.getPath();
    }
}
