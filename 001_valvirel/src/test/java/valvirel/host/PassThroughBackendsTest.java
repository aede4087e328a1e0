/*
 * Checks that three host backends pass calls through to the host objects they wrap.
 * FontStrikeBackend reads metrics and advances from a JDK font strike, BidiBackend analyses
 * mixed-direction text with the host's bidi support, and ThreadBackend starts a real host thread
 * that runs a guest Runnable tied to a Container.
 */
package valvirel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;

import org.junit.jupiter.api.Test;

import sun.font.FontStrike;
import sun.font.FontUtilities;
import valvirel.host.awt.FontStrikeBackend;
import valvirel.host.jvc.Container;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.text.BidiBackend;

class PassThroughBackendsTest {

    @Test
    void fontStrikeBackendReadsTheHostStrike() {
        Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
        // A render context with no transform and no antialiasing or fractional metrics, so the
        // strike reflects the plain 12-point font.
        FontStrike strike = FontUtilities.getFont2D(font).getStrike(font, new FontRenderContext(null, false, false));
        FontStrikeBackend backend = new FontStrikeBackend(strike);
        // Only the array length and the signs of two entries are checked, which holds for any
        // installed font.
        float[] metrics = backend.getFontMetricsInitParams();
        assertEquals(10, metrics.length);
        assertTrue(metrics[1] < 0 && metrics[3] > 0, metrics[1] + " " + metrics[3]);
        // A wide glyph must advance further than a narrow one.
        assertTrue(backend.getCodePointAdvance('W') > backend.getCodePointAdvance('i'));
    }

    @Test
    void bidiBackendReadsTheHostBidi() {
        // Latin letters, a space, then two Hebrew letters: two directions, hence a mixed text with
        // two runs.
        char[] text = "abc \u05d0\u05d1".toCharArray();
        assertTrue(BidiBackend.requiresBidi(text, 0, text.length));
        Object bidi = BidiBackend.getHostBidiBase(text, 0, null, 0, text.length, 0);
        assertTrue(BidiBackend.isMixed(bidi));
        assertEquals(2, BidiBackend.countRuns(bidi));
        assertEquals(text.length, BidiBackend.getLength(bidi));
    }

    @Test
    void aThreadStartedThroughThreadBackendRunsTheGuestsRun() throws Exception {
        // The container is built only to supply the container reference the thread is attached to.
        Container container = Container.createInstance(new String[] {"sample.Guest"});
        // A one-element array lets the lambda record that it ran, since it cannot assign a local
        // variable.
        boolean[] ran = new boolean[1];
        ThreadBackend thread = ThreadBackend.attachToPrime(() -> ran[0] = true, 5, container.getClassLoader().getContainerReference());
        thread.start();
        // Joining the host thread behind the backend ensures the flag is read after run has
        // finished.
        thread.getLocalThread().join();
        assertTrue(ran[0]);
    }
}
