/*
 * Starts a web guest in a separate JVM under the agent jar, with the servlet API appended to the
 * boot class path and the guest's libraries on its class path, then drives it over HTTP. It reads
 * the CSRF token from the first page and reuses the session through a cookie manager. It then
 * checks that posts need the token, that reflected script input is removed, and that a malicious
 * JSON body is refused and logged. The child is destroyed when the test ends, whether it passed or
 * failed.
 */
package valvirel.host.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web stand-in (guest.GuestStandIn serve) in embedded Jetty, under obnonex.jar, asked over HTTP. */
class WebIT {

    /**
     * One rule per behaviour checked: synchronized-token CSRF on requests, HTML XSS on tainted
     * request input, and body sanitization on /json.
     */
    private static final String RULES = "app(\"Web\") { requires(version: ARMR/2.4)\n"
            + "  http(\"Tokens\") { csrf(synchronized-tokens) protect() }\n"
            + "  http(\"Script\") { xss(html) input(httprequest) protect() }\n"
            + "  sanitization(\"Bodies\") { request(\"/json\") protect() } }\n";

    @TempDir
    Path dir;

    @Test
    void theApplicationIsProtected() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago; another
        // process could take it before the guest binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cp = new ArrayList<>(List.of(System.getProperty("obnonex.jar")));
        // Every jar in target/guest-lib joins the guest class path after the agent jar.
        for (File jar : new File("target/guest-lib").listFiles()) {
            cp.add(jar.getPath());
        }
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xbootclasspath/a:" + new File("target/guest-lib/javax.servlet-api-4.0.1.jar"),
                "-javaagent:" + System.getProperty("obnonex.jar"),
                "-Dcom.obnonex.ContainerHome=" + System.getProperty("java.home"),
                "-Dcom.obnonex.rules.local=" + Files.writeString(dir.resolve("web.armr"), RULES),
                "-Dcom.obnonex.log.fileName=" + dir.resolve("security.log"), "obnonex.Container",
                "-cp", String.join(File.pathSeparator, cp), "guest.GuestStandIn", "serve", String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            // Skips output until a line starts with serving; each earlier line becomes the failure
            // message if the child has died.
            for (String line = out.readLine(); !line.startsWith("serving"); line = out.readLine()) {
                assertTrue(p.isAlive(), line);
            }
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .cookieHandler(new CookieManager()).build();
            String u = "http://127.0.0.1:" + port;
            String page = send(http, u + "/", null).body();
            // The token is taken from the hidden form field the home page carries.
            Matcher token = Pattern.compile("name=\"_X-CSRF-TOKEN\" value=\"(\\w+)\"").matcher(page);
            assertTrue(token.find(), page);
            // A post without the token is refused with 403.
            assertEquals(403, send(http, u + "/submit", "msg=hi").statusCode());
            // With the token the post is served; only the first 24 chars of the reply are
            // compared.
            assertEquals("<html><body>submitted hi", send(http, u + "/submit", "msg=hi&_X-CSRF-TOKEN=" + token.group(1))
                    .body().substring(0, 24));
            // The script is stripped from the echoed query, so the page ends at the opening
            // paragraph tag.
            assertTrue(send(http, u + "/echo?q=%3Cscript%3Ealert(1)%3C/script%3E", null).body().endsWith("<p>"));
            // The token rides in the query string because a JSON body carries no form field.
            String json = send(http, u + "/json?_X-CSRF-TOKEN=" + token.group(1), "{\"a\":\"<script>\"}").body();
            assertTrue(json.startsWith("error java.io.IOException: A payload has been classified as malicious"), json);
            // The refusal must also appear in the security log as an execution of the Bodies rule.
            assertTrue(Files.readString(dir.resolve("security.log")).contains("|Bodies|Execute Rule|"));
        } finally {
            // Kills the server even when an assertion fails.
            p.destroy();
        }
    }

    private static HttpResponse<String> send(HttpClient http, String url, String post) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (post != null) {
            // A body that starts with { is sent as JSON, any other as a form.
            b.header("Content-Type", post.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(post));
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
