/*
 * Drives `CommonServletTrampolineImpl.service` with proxy request, response and servlet objects
 * backed by maps, loading the rules again for each call. The servlet runs the test's lambda, which
 * reads through the same hooks and records the results in `seen`. An empty `seen` therefore means
 * the hooks refused the request before the servlet ran. The shared `request` map is changed
 * between serves so that one test can try several inputs.
 */
package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.servlet.Servlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;
import valvirel.core.access.Access;
import valvirel.core.jaf.csrf.CSRFHttpMethod;

/** The request protections, through the hooks that the rewritten servlet classes call. */
class ServletRequestTrapsTest {

    /**
     * The hooks object keeps no per-test data in the code shown, so all tests share one instance.
     */
    private static final CommonServletTrampolineImpl HOOKS = new CommonServletTrampolineImpl();

    /**
     * Parameters, headers and proxy answers all live in this one map, keyed by method name or by
     * the name requested.
     */
    private final Map<String, Object> request = new HashMap<>(Map.of("getMethod", "POST", "getRequestURI", "/app/save",
            "getRequestURL", new StringBuffer("http://127.0.0.1/app/save"), "Host", "127.0.0.1"));
    private final Map<String, Object> response = new HashMap<>();
    private final List<String> seen = new ArrayList<>();

    /** Serves the request under the rules; the servlet records what app reads. */
    private void serve(String rules, Consumer<Object> app) throws Exception {
        TestRules.load(rules);
        Access.installAll();
        seen.clear();
        Object rq = fake(HttpServletRequest.class, request);
        // The servlet's "service" entry is a Consumer, which `fake` runs with the call's
        // arguments, so `a[0]` is the request object that the hook passed on.
        HOOKS.service(fake(Servlet.class, Map.of("service", (Consumer<Object[]>) a -> app.accept(a[0]))), rq,
                fake(HttpServletResponse.class, response));
    }

    @Test
    void aPostWithoutItsCsrfTokenIsRefused() throws Exception {
        // The session holds "t0" as the POST token. The three serves send no token, a wrong one
        // and the right one, and only the last reaches the servlet.
        Map<String, Object> attributes = new HashMap<>(Map.of(CSRFHttpMethod.POST.tokenKey(), "t0"));
        request.put("getSession", fake(HttpSession.class, attributes));
        String rule = "http(\"Tokens\") { csrf(synchronized-tokens) protect() }";
        serve(rule, rq -> seen.add("served"));
        assertEquals(List.of(), seen);
        // A refused POST is answered with status 403, recorded by `fake`.
        assertEquals(403, response.get("sendError"));
        request.put("_X-CSRF-TOKEN", "wrong");
        serve(rule, rq -> seen.add("served"));
        assertEquals(List.of(), seen);
        request.put("_X-CSRF-TOKEN", "t0");
        serve(rule, rq -> seen.add("served"));
        assertEquals(List.of("served"), seen);
    }

    @Test
    void aForeignOriginGetsNoParameters() throws Exception {
        String rule = "http(\"Origin\") { request(\"/app/save\") csrf(same-origin, hosts: [\"trusted.example\"]) protect() }";
        request.put("msg", "hi");
        long before = TestRules.events("Origin|Execute Rule");
        // The other host gets no parameters, while the listed trusted host and the server's own
        // address do. Across the three serves the rule event is counted once, for the foreign
        // origin.
        for (String origin : List.of("http://evil.example", "http://trusted.example", "http://127.0.0.1")) {
            request.put("Origin", origin);
            serve(rule, rq -> seen.add(HOOKS.getParameter(rq, "msg")));
            assertEquals(origin.contains("evil") ? null : "hi", seen.get(0), origin);
        }
        assertEquals(before + 1, TestRules.events("Origin|Execute Rule"));
    }

    @Test
    void theSessionIdChangesAfterLogin() throws Exception {
        request.put("getRemoteUser", "bob");
        request.put("getSession", session("A"));
        // `invalidate` swaps the request's session from "A" to "B" and removes "user" from B. So
        // the servlet seeing "B", and B holding "user" afterwards, show that the hook replaced the
        // session and copied the attribute across.
        serve("http(\"Login\") { authenticate() protect() }", rq -> seen.add(((HttpSession) HOOKS.getSession(rq, true)).getId()));
        assertEquals(List.of("B"), seen);
        assertEquals("bob", ((HttpSession) request.get("getSession")).getAttribute("user"));
    }

    @Test
    void inputValidationDropsWhatItsRulesRefuse() throws Exception {
        // Four rules: q at most 5 lower-case letters, X-Client lower-case letters only, the pref
        // cookie only "dark", and the method only GET or POST.
        String rules = "http(\"Q\") { validate(parameters, names: [\"q\"], length: 5, pattern: \"[a-z]*\") protect() }\n"
                + "http(\"C\") { validate(headers, names: [\"X-Client\"], pattern: \"[a-z]+\") protect() }\n"
                + "http(\"K\") { validate(cookies, names: [\"pref\"], values: [\"dark\"]) protect() }\n"
                + "http(\"M\") { validate(method, values: [\"GET\", \"POST\"]) protect() }";
        // Every value here breaks its rule. q and X-Client read as null, "q=Hello1" is cut from
        // the query string leaving "x=1", and the pref cookie is dropped, leaving one cookie named
        // "id".
        request.putAll(Map.of("q", "Hello1", "X-Client", "A/1", "getQueryString", "q=Hello1&x=1",
                "getCookies", new Cookie[] {new Cookie("pref", "neon"), new Cookie("id", "7")}));
        serve(rules, rq -> {
            seen.add(HOOKS.getParameter(rq, "q"));
            seen.add(HOOKS.getHeader(rq, "X-Client"));
            seen.add(HOOKS.getQueryString(rq));
            seen.add(((Cookie[]) HOOKS.getCookies(rq))[0].getName() + HOOKS.getCookies(rq).length);
        });
        assertEquals(Arrays.asList(null, null, "x=1", "id1"), seen);
        // Values that meet the rules pass unchanged.
        request.putAll(Map.of("q", "hi", "X-Client", "curl"));
        serve(rules, rq -> {
            seen.add(HOOKS.getParameter(rq, "q"));
            seen.add(HOOKS.getHeader(rq, "X-Client"));
        });
        assertEquals(List.of("hi", "curl"), seen);
        // PUT is not among the allowed methods, so the servlet never runs.
        request.put("getMethod", "PUT");
        serve(rules, rq -> seen.add("served"));
        assertEquals(List.of(), seen);
    }

    @Test
    void maliciousParametersAreHiddenAndUndeterminedOnesFollowTheRule() throws Exception {
        request.put("getParameterValues", new String[] {"x", "y"});
        for (String undetermined : List.of("unsafe", "safe")) {
            String rule = "sanitization(\"S\") { undetermined(values: " + undetermined + ") protect() }";
            for (String value : List.of("<script>alert(1)</script>", "a=b", "hello world")) {
                request.put("q", value);
                serve(rule, rq -> seen.add(HOOKS.getParameter(rq, "q")));
                // Markup is always hidden, and "a=b" only under the "unsafe" rule. "hello world"
                // always passes.
                boolean hidden = value.startsWith("<") || value.equals("a=b") && undetermined.equals("unsafe");
                assertEquals(hidden ? null : value, seen.get(0), value + " " + undetermined);
            }
        }
        assertNotEquals(0, TestRules.events("A payload has been classified as malicious"));
        assertNotEquals(0, TestRules.events("A payload could not be classified"));
    }

    /**
     * `invalidate` replaces the request's session with a new "B" and strips its user attribute.
     * `getAttributeNames` lists "user" so the attribute can be found and copied. Every other call
     * returns null and falls through to the map.
     */
    private HttpSession session(String id) {
        Map<String, Object> attributes = new HashMap<>(Map.of("getId", id, "user", "bob"));
        return fake(HttpSession.class, attributes, (name, a) -> {
            if (name.equals("invalidate")) {
                request.put("getSession", session("B"));
                request.put("getRemoteUser", "bob");
                ((HttpSession) request.get("getSession")).removeAttribute("user");
            } else if (name.equals("removeAttribute")) {
                attributes.remove((String) a[0]);
            } else if (name.equals("getAttributeNames")) {
                return Collections.enumeration(List.of("user"));
            }
            return null;
        });
    }

    static <T> T fake(Class<T> type, Map<String, Object> state) {
        return fake(type, state, (name, a) -> null);
    }

    /**
     * A javax.servlet object: attributes, headers and parameters live in the map, other calls are
     * answered from it by method name, a Consumer in the map runs with the arguments, and special
     * answers first.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> state, BiFunction<String, Object[], Object> special) {
        // Dispatch order: the special function first, then the fixed cases, then a lookup by
        // method name. A special answer of null means "not handled", so a special can never return
        // null itself.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            Object answer = special.apply(m.getName(), a);
            if (answer != null) {
                return answer;
            }
            switch (m.getName()) {
                // Attributes and headers are stored in the same map as the request's own answers,
                // so a header can overwrite a method answer with the same name.
                case "setAttribute": case "setHeader":
                    state.put((String) a[0], a[1]);
                    return null;
                case "getAttribute": case "getHeader": case "getParameter":
                    return state.get((String) a[0]);
                // The status is stored under "sendError" so that tests can read it back.
                case "sendError":
                    state.put("sendError", a[0]);
                    return null;
                // `equals` and `hashCode` use identity; a map lookup by method name would give
                // null for them.
                case "equals":
                    return proxy == a[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    Object v = state.get(m.getName());
                    if (v instanceof Consumer) {
                        ((Consumer<Object[]>) v).accept(a);
                        return null;
                    }
                    // When the map has no value and the return type is primitive, false or 0 is
                    // returned, because returning null would fail when the proxy unboxes it.
                    return v != null || !m.getReturnType().isPrimitive() ? v : m.getReturnType() == boolean.class ? false : 0;
            }
        }));
    }
}
