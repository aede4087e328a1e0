/*
 * Checks that ApplicationFingerprint takes the first argument after the JVM options, or the file
 * after -jar, as the application path, and joins the remaining arguments with spaces.
 */
package obnonex.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApplicationFingerprintTest {

    @Test
    void theApplicationIsTheMainClassOrJarAfterTheGuestOptions() {
        ApplicationFingerprint main = new ApplicationFingerprint(new String[] {"-cp", "app:lib", "-Dx=y", "Seq", "a", "-b"});
        assertEquals("Seq", main.getApplicationPath());
        assertEquals("a -b", main.getApplicationArgs());
        // An option that comes after the jar, such as -cp here, belongs to the application, not to
        // the JVM.
        ApplicationFingerprint jar = new ApplicationFingerprint(new String[] {"-jar", "app.jar", "-cp"});
        assertEquals("app.jar", jar.getApplicationPath());
        assertEquals("-cp", jar.getApplicationArgs());
    }
}
