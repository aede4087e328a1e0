/*
 * Checks that CommonURLCoderTrampolineImpl keeps taint through URL decoding and encoding. Each
 * test taints only the middle of a string and passes the JDK's own result to the coder as its
 * third argument. It then asserts that exactly the chars that came from the tainted span are
 * tainted, though one escape decodes to fewer chars and one char encodes to several.
 */
package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;

class CommonURLCoderTrampolineImplTest {

    private final CommonURLCoderTrampolineImpl coder = new CommonURLCoderTrampolineImpl();

    @Test
    void decodingKeepsTheTaintOfEachEscape() throws Exception {
        // a space as %20 and as +, an escaped letter, a literal %, a two-byte char, a surrogate pair
        String encoded = TestRules.taint("x", "a%3Cb%20c+%41%25%C3%A9%F0%9F%98%80", "y");
        // The decoded text is much shorter than the encoded one, so taint has to follow each
        // escape rather than char offsets.
        String decoded = coder.decode(encoded, "UTF-8", URLDecoder.decode(encoded, "UTF-8"));
        assertEquals("xa<b c A%\u00e9\ud83d\ude00y", decoded);
        assertTaint(decoded, 1, decoded.length() - 1);
    }

    @Test
    void encodingKeepsTheTaintOfEachChar() throws Exception {
        String plain = TestRules.taint("x", "a%b c<\u00e9\ud83d\ude00", "y");
        String encoded = coder.encode(plain, "UTF-8", URLEncoder.encode(plain, "UTF-8"));
        // One tainted char can grow into many: the two-byte char becomes six chars and the
        // surrogate pair twelve, all of which must stay tainted.
        assertEquals("xa%25b+c%3C%C3%A9%F0%9F%98%80y", encoded);
        assertTaint(encoded, 1, encoded.length() - 1);
    }

    // Only the chars from start to end are tainted.
    private static void assertTaint(String s, int start, int end) {
        TaintData[] taint = TaintBackend.getTaintData(s);
        for (int i = 0; i < s.length(); i++) {
            // A char counts as tainted when its entry is non-null; a null array means nothing is
            // tainted.
            assertEquals(i >= start && i < end, taint != null && taint[i] != null, s + " at " + i);
        }
    }
}
