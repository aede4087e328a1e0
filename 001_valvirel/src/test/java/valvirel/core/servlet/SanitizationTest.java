/*
 * Tests the Sanitizer and the hooks that hand it application data: value classification, the
 * Inspector's walk over deserialized object graphs, Jackson, JAXB and Spring resolver hooks,
 * multipart bodies read line by line, and taint that must survive list tainting and URL coding.
 * Tests that use hooks first call `request`, which loads a sanitization rule and starts a thread
 * event for "/api". `endRequest` closes that event after each test; a test that switches rules
 * midway ends the first request itself.
 */
package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import valvirel.core.TestRules;
import valvirel.core.access.Access;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.tainting.CommonURLCoderTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;

/** What the library hooks hand to the Sanitizer: the Inspector's walk, multipart bodies, the classes. */
class SanitizationTest {

    /**
     * Three parts separated by "------b1" with CRLF line endings; the note part's value is filled
     * in through %s. Read line by line, it gives 13 lines, and the file part's markup must not
     * cause a refusal.
     */
    private static final String MULTIPART = "------b1\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAlice\r\n"
            + "------b1\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\n<b>file text</b>\r\n"
            + "------b1\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n%s\r\n------b1--\r\n";

    private final SanitizationTrampolineImpl hooks = new SanitizationTrampolineImpl();
    private ThreadEvent event;

    /**
     * The "undetermined" argument decides how the rule treats values that cannot be classified.
     */
    private void request(String undetermined) throws Exception {
        TestRules.load("sanitization(\"S\") { request(\"/api\") undetermined(values: " + undetermined + ") protect() }");
        Access.installAll();
        event = ServletServiceEvent.startEvent();
        ServletServiceEvent.setHttpRequestURI(event, "/api");
    }

    @AfterEach
    void endRequest() {
        ThreadEvent.endEvent(event);
    }

    /**
     * Values marked "safe" must satisfy isSafe and those marked "undetermined" must be the
     * UNDETERMINED constant. Every other kind must be neither. "'O''Brien, 42'" is quoted so that
     * the comma stays in the value.
     */
    @ParameterizedTest
    @CsvSource({"hello world, safe", "'O''Brien, 42', undetermined", "a=b, undetermined", "<img src=x>, markup",
            "x' OR 1=1 --, sql", "a; rm -rf /, shell", "../../etc/passwd, path traversal", "JAVASCRIPT:go(), markup"})
    void valuesAreClassified(String value, String kind) {
        Sanitizer s = Sanitizer.match(value);
        assertEquals(kind.equals("safe"), s.isSafe(), value);
        assertEquals(kind.equals("undetermined"), s == Sanitizer.UNDETERMINED, value);
    }

    /** A deserialized body: fields, a map, an array and a cycle. */
    static final class Body {
        String title = "hello";
        int count = 3;
        Map<String, Object> extra = new HashMap<>();
        Object[] parts = {"fine"};
        /**
         * The self reference makes the graph cyclic, so `inspect` has to stop revisiting objects
         * or it would never return.
         */
        Body self = this;
    }

    @Test
    void theInspectorWalksFieldsAndMapsUntilItFindsAnAttack() throws Exception {
        request("unsafe");
        Body body = new Body();
        body.extra.put("tags", new Body());
        // A clean graph comes back as the same object.
        assertSame(body, new Inspector().inspect(body));
        ((Body) body.extra.get("tags")).title = "<script>x</script>";
        String where = "field title of " + Body.class.getName();
        // Attack events are counted by the location text "field title of" plus the class name. The
        // nested Body reached through the map must add exactly one.
        long before = TestRules.events(where);
        assertThrows(SanitizerException.class, () -> new Inspector().inspect(body));
        assertEquals(before + 1, TestRules.events(where));
        Body listed = new Body();
        // An attack inside an array element is found as well.
        listed.parts[0] = "<script>x</script>";
        assertThrows(SanitizerException.class, () -> new Inspector().inspect(listed));
        // The Jackson hook reports an attack as an IOException. The JAXB hook throws with the
        // message checked below.
        assertThrows(IOException.class, () -> hooks.objectMapper_readMapAndClose_impl(null, null, null, body));
        Exception e = assertThrows(Exception.class, () -> hooks.unmarshallerImpl_unmarshal0_inputStream_impl(new Object(), null, null, body));
        assertEquals("A payload has been classified as malicious", e.getMessage());
        // A path variable "../x" is refused, while a plain request parameter "7" comes back
        // unchanged.
        assertThrows(Exception.class, () -> hooks.pathVariableMethodArgumentResolver_resolveName(null, "id", null, null, "../x"));
        assertEquals("7", hooks.requestParamMethodArgumentResolver_resolveName(null, "q", null, null, "7"));
    }

    @Test
    void undeterminedValuesFollowTheRule() throws Exception {
        request("safe");
        assertEquals(Map.of("k", "a=b"), hooks.objectMapper_readMapAndClose_impl(null, null, null, new HashMap<>(Map.of("k", "a=b"))));
        endRequest();
        request("unsafe");
        assertThrows(IOException.class, () -> hooks.objectMapper_readMapAndClose_impl(null, null, null, new HashMap<>(Map.of("k", "a=b"))));
    }

    @Test
    void multipartHeadersGiveTheParameterNames() {
        // The name comes from the quoted name="..." value, and the result is "" when the header
        // has none.
        assertEquals("user", MultipartFormDataUtil.getParamName("Content-Disposition: form-data; name=\"user\""));
        assertEquals("f", MultipartFormDataUtil.getParamName("Content-Disposition: form-data; name=\"f\"; filename=\"a.txt\""));
        assertEquals("", MultipartFormDataUtil.getParamName("Content-Type: text/plain"));
        // A boundary line with a trailing "--" counts only as an end, and one without it only as a
        // start.
        assertTrue(MultipartFormDataUtil.isBoundaryStart("------b1") && MultipartFormDataUtil.isBoundaryEnd("------b1--"));
        assertTrue(!MultipartFormDataUtil.isBoundaryStart("------b1--") && !MultipartFormDataUtil.isBoundaryEnd("------b1"));
        assertTrue(MultipartFormDataUtil.isContentDispositionFile("Content-Disposition: form-data; name=\"f\"; filename=\"a\""));
        MultipartFormDataParameters p = new MultipartFormDataParameters();
        // "stray" comes before any Content-Disposition and is ignored. The blank line ends the
        // part's headers, so "one" and "two" both become values of "a".
        for (String line : List.of("stray", "Content-Disposition: form-data; name=\"a\"", "", "one", "two")) {
            p.appendLine(line);
        }
        assertEquals(Map.of("a", List.of("one", "two")), p.getParameters());
    }

    @Test
    void aMultipartBodyReadByLinesIsSanitized() throws Exception {
        request("unsafe");
        assertEquals(13, readLines(String.format(MULTIPART, "fine words")));
        IOException e = assertThrows(IOException.class, () -> readLines(String.format(MULTIPART, "../../etc/passwd")));
        assertEquals("A payload has been classified as malicious", e.getMessage());
        // a header name in lower case
        assertThrows(IOException.class, () -> readLines(String.format(MULTIPART, "../../etc/passwd").toLowerCase()));
        endRequest();
        // the line after an undetermined first line is still the parameter's
        request("safe");
        // With undetermined values allowed, "a=b" passes, but the next line still belongs to
        // "note" and is refused.
        assertThrows(IOException.class, () -> readLines(String.format(MULTIPART, "a=b\r\n../../etc/passwd")));
    }

    /** Reads a registered ServletInputStream through the readLine hook; the number of lines. */
    private int readLines(String body) throws Exception {
        // The body is read through the readLine hook, and the return value is the number of lines.
        // `isFinished` always answers false, so the loop ends only when the hook returns -1.
        // `register` marks the stream so the hook parses it as multipart, and 256 bytes is more
        // than any line here needs.
        InputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream in = new ServletInputStream() {
            public int read() throws IOException {
                return bytes.read();
            }

            public boolean isFinished() {
                return false;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener l) {
            }
        };
        MultipartFormDataUtil.register(in);
        byte[] line = new byte[256];
        int n = 0;
        while (hooks.servletInputStream_readLine_impl(in, line, 0, line.length) != -1) {
            n++;
        }
        return n;
    }

    @Test
    void aListOfValuesIsTaintedInPlace() throws Exception {
        // `setTainted` taints the list's elements in place and returns the same list.
        TestRules.load("http(\"Script\") { xss(html) input(httprequest) protect() }");
        List<Object> values = new ArrayList<>(List.of("a", "b"));
        assertSame(values, new Tainter(TaintSource.HTTP_SERVLET).setTainted(values));
        assertTrue(TaintBackend.isTainted((String) values.get(0)) && TaintBackend.isTainted((String) values.get(1)));
    }

    @Test
    void urlCodingKeepsTheTaintOfTheCharacters() {
        CommonURLCoderTrampolineImpl coder = new CommonURLCoderTrampolineImpl();
        // Only the middle part "<a b>" is tainted.
        String plain = TestRules.taint("id=", "<a b>", "");
        String encoded = coder.encode(plain, "UTF-8", "id%3D%3Ca+b%3E");
        assertEquals(null, TaintBackend.getTaintData(encoded)[0]);
        // Each escape carries the taint of the character it encodes. In "id%3D%3Ca+b%3E", index 0
        // ('i') stays untainted, while index 6, inside "%3C" for the tainted '<', is tainted.
        assertTrue(TaintBackend.isTainted(encoded) && TaintBackend.getTaintData(encoded)[6] != null);
        String decoded = coder.decode(encoded, "UTF-8", "id=<a b>");
        // After decoding, '=' at index 2 is untainted, while '<' at 3 and '>' at 7 are tainted.
        assertEquals(null, TaintBackend.getTaintData(decoded)[2]);
        assertTrue(TaintBackend.getTaintData(decoded)[3] != null && TaintBackend.getTaintData(decoded)[7] != null);
        assertEquals("x", coder.encode("x", "UTF-8", "x"));
    }
}
