/*
 * Tests the response protections: the writer obtained through `invokeGetWriter`, the header and
 * cookie traps, `HeaderHandle`, and CSRF tokens set by `CsrfStpHandle`. `request` loads the rules
 * and starts a thread event for "/app/page". It also points the fake response's writer at `body`
 * and reports an HTML content type, so each test reads what the traps finally wrote. The event is
 * ended after every test.
 */
package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;
import valvirel.core.access.Access;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CsrfStpBackend;

/** The response protections, through the traps that the rewritten servlet response calls. */
class ServletResponseTrapsTest {

    /**
     * The page contains a comment, a link that already has a query, and a POST form, so both kinds
     * of CSRF rewriting apply.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><title>T</title></head><body>\n"
            + "<!-- menu --><a href=\"/app/next?x=1\">next</a>\n"
            + "<form action=\"/app/save\" method=\"post\"><input type=\"text\" name=\"q\"></form>\n"
            + "</body></html>\n";

    private final Map<String, Object> response = new HashMap<>();
    private final StringWriter body = new StringWriter();
    private ThreadEvent event;

    /** Puts the rules in force and starts the request to /app/page, as the request traps do. */
    private void request(String rules) throws Exception {
        TestRules.load(rules);
        Access.installAll();
        event = ServletServiceEvent.startEvent();
        ServletServiceEvent.setHttpRequestURI(event, "/app/page");
        response.put("getWriter", new PrintWriter(body));
        response.put("getContentType", "text/html; charset=UTF-8");
    }

    @AfterEach
    void endRequest() {
        ThreadEvent.endEvent(event);
    }

    @Test
    void anUntaintedPageComesOutWhole() throws Exception {
        request("http(\"Xss\") { xss() input(httprequest) protect() }");
        PrintWriter out = writer();
        // The cut falls inside "href", so the writer must carry a half-written attribute over to
        // the next print. With only an XSS rule and no taint, the page must come out byte for
        // byte.
        int cut = PAGE.indexOf("href") + 2;
        out.print(PAGE.substring(0, cut));
        out.print(PAGE.substring(cut));
        out.flush();
        assertEquals(PAGE, body.toString());
    }

    @Test
    void csrfTokensAreAddedToLinksAndForms() throws Exception {
        request("http(\"Csrf\") { csrf(synchronized-tokens, methods: [\"GET\", \"POST\"]) protect() }");
        // a POST that carries its token, as the request traps see it before the response
        Map<String, Object> session = new HashMap<>(Map.of(CSRFHttpMethod.POST.tokenKey(), "t0"));
        Map<String, Object> request = new HashMap<>(Map.of("getMethod", "POST", "getRequestURI", "/app/page", "_X-CSRF-TOKEN", "t0",
                "getRequestURL", new StringBuffer("http://localhost/app/page"), "getSession", fake(HttpSession.class, session)));
        // Validating a POST that carries its token "t0" must succeed, and it leaves a GET token in
        // the session, read below.
        assertTrue(new CsrfStpHandle(new CsrfStpBackend()).validateAndSetCSRFTokens(fake(HttpServletRequest.class, request),
                fake(HttpServletResponse.class, response)));
        PrintWriter out = writer();
        out.print(PAGE);
        // Closing the writer releases everything it still holds into `body`.
        out.close();
        String get = (String) session.get(CSRFHttpMethod.GET.tokenKey());
        // The link gets the GET token in front of its existing query. The form gets a hidden input
        // with the POST token "t0".
        assertTrue(body.toString().contains("<a href=\"/app/next?_X-CSRF-TOKEN=" + get + "&x=1\">"), body.toString());
        assertTrue(body.toString().contains("<input type=\"hidden\" name=\"_X-CSRF-TOKEN\" value=\"t0\" />"), body.toString());
    }

    @Test
    void taintedScriptIsStoppedWithItsEvent() throws Exception {
        request("http(\"XssStop\") { xss() input(httprequest) protect() }");
        long before = TestRules.events("XssStop");
        PrintWriter out = writer();
        // The tainted script is refused, so the output stops just before it and one XssStop event
        // is counted.
        out.print(TestRules.taint("<p>Hello ", "<script>alert(1)</script>", "</p>"));
        out.close();
        assertEquals("<p>Hello ", body.toString());
        assertEquals(before + 1, TestRules.events("XssStop"));
    }

    @Test
    void crlfInTaintedHeadersAndCookiesIsRefused() throws Exception {
        request("http(\"Crlf\") { validate(headers, crlf: true) input(httprequest) protect() }");
        long before = TestRules.events("CRLF injection");
        Object r = fake(HttpServletResponse.class, response);
        // A header value and a cookie value that carry tainted CRLF are both dropped, which gives
        // two events. The tainted but clean "bok" still goes through.
        ServletResponseTraps.setHeader(r, "X-A", TestRules.taint("a", "\r\nSet-Cookie: x=1", ""));
        ServletResponseTraps.addHeader(r, "X-B", TestRules.taint("b", "ok", ""));
        ServletResponseTraps.addCookie(r, new Cookie("c", TestRules.taint("", "v\r\nX: 1", "")));
        assertEquals("bok", response.get("X-B"));
        assertFalse(response.containsKey("X-A") || response.containsKey("cookie c"), response.toString());
        assertEquals(before + 2, TestRules.events("CRLF injection"));
    }

    @Test
    void configuredHeaderIsSet() throws Exception {
        request("http(\"Hdr\") { headers(X-Frame-Options: \"DENY\") protect() }");
        long before = TestRules.events("X-Frame-Options: DENY");
        Object r = fake(HttpServletResponse.class, response);
        // `HeaderHandle` sets the configured header and logs one event.
        new HeaderHandle().setHttpResponseHeaders(r, event);
        assertEquals("DENY", response.get("X-Frame-Options"));
        assertEquals(1, TestRules.events("X-Frame-Options: DENY") - before);
        // the application's own value replaces the injected one instead of adding a second
        ServletResponseTraps.addHeader(r, "X-Frame-Options", "SAMEORIGIN");
        assertEquals("SAMEORIGIN", response.get("X-Frame-Options"));
    }

    private PrintWriter writer() throws Exception {
        // The writer comes through `invokeGetWriter`, so everything printed passes the response
        // traps before it reaches `body`.
        return (PrintWriter) ServletResponseTraps.invokeGetWriter(fake(HttpServletResponse.class, response));
    }

    /** A javax.servlet object whose attributes and headers go to the map, and which answers other calls by name from it. */
    private static <T> T fake(Class<T> type, Map<String, Object> state) {
        // `addHeader` joins values with commas so that duplicates stay visible. Cookies are stored
        // under "cookie " plus their name, and any other call is answered by a map lookup on the
        // method name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "setAttribute": case "setHeader":
                    state.put((String) a[0], a[1]);
                    return null;
                case "addHeader":
                    state.merge((String) a[0], a[1], (old, value) -> old + "," + value);
                    return null;
                case "addCookie":
                    state.put("cookie " + ((Cookie) a[0]).getName(), ((Cookie) a[0]).getValue());
                    return null;
                case "getAttribute": case "getHeader": case "getParameter":
                    return state.get((String) a[0]);
                default:
                    return state.get(m.getName());
            }
        }));
    }
}
