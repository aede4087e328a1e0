/*
 * main optionally swaps the process-wide HTTPS defaults, then starts one loopback listener for
 * each destination that has both a host and a relay port. Each listener hands every request to
 * forward on a thread of its own cached pool, so requests run in parallel and share only the fixed
 * target connection. forward copies a fixed set of request headers, relays the exchange
 * synchronously and closes it in every case, answering 502 when the upstream call fails.
 */
package obnonex.relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.safezone.ObnonexProperties;

/**
 * The relay process, started by RelayStarter: forwards plain HTTP on localhost:ControllerRelayPort and
 * localhost:ElasticsearchRelayPort to the Management Console and Elasticsearch, as the -Dcom.obnonex options say.
 * Unless it runs as ControllerRelayDaemon, it ends when its standard input closes, that is when the agent's JVM ends,
 * halted or not.
 */
public final class Relay {

    /**
     * Only these request headers are copied upstream; any other header of the incoming request is
     * dropped.
     */
    private static final String[] HEADERS = {"Authorization", "TenantId", "Content-Type", "Accept", "Charset"};

    private static final ObnonexProperties PROPERTIES = Configuration.OBNONEX_PROPERTIES;
    private static final Logger logger = Logger.getInstance();

    private Relay() {
    }

    public static void main(String[] args) throws Exception {
        if (!PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation")) {
            HttpsURLConnection.setDefaultSSLSocketFactory(MessageTransporter.makeTrustAllSSLSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        // Each start call returns false when its host or relay port is missing, so either
        // destination may be left out.
        final boolean controller = start(HttpDestination.MANAGEMENT_CONSOLE, "Controller", PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure"));
        // With the Secure flag unset, Elasticsearch is reached over plain HTTP and the console
        // over HTTPS.
        final boolean elasticsearch = start(HttpDestination.ELASTICSEARCH, "Elasticsearch", PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchSecure"));
        if (!controller && !elasticsearch) {
            logger.severe("Relay: no destination configured.");
            // With neither listener running the process has nothing to do, so it exits with status
            // 1.
            System.exit(1);
        }
        if (!PROPERTIES.getObnonexBooleanOrFalse("ControllerRelayDaemon")) {
            // read blocks until a byte arrives or the stream ends; -1 comes once the writing end
            // of the pipe is closed. In daemon mode main returns instead and the listeners go on
            // serving.
            while (System.in.read() != -1) {
                // the agent writes nothing: this waits for its end
            }
            System.exit(0);
        }
    }

    private static boolean start(HttpDestination destination, String prefix, boolean secure) throws Exception {
        final String host = PROPERTIES.getObnonexProperty(prefix + "Host");
        final String relayPort = PROPERTIES.getObnonexProperty(prefix + "RelayPort");
        // Both values are needed; either one missing leaves this destination off.
        if (host == null || relayPort == null) {
            return false;
        }
        // The upstream connection is built once here and shared by every request of this listener.
        final HttpConnection target = HttpConnection.makeNetworkConnection(
                new VerifiedUrl(destination, secure, host, PROPERTIES.getObnonexProperty(prefix + "Port")),
                PROPERTIES.getObnonexProperty("trustStore"), PROPERTIES.getObnonexProperty("trustStorePassword"));
        // Bound to the loopback address, so only local processes can connect; a non-numeric
        // RelayPort throws NumberFormatException out of main, and backlog 0 selects the system
        // default.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(relayPort)), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                forward(exchange, target);
            }
        });
        // Without an executor the server handles requests one at a time on its dispatcher thread;
        // the cached pool lets them overlap.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        logger.info("Relay: localhost:" + relayPort + " -> " + target.getUrl());
        return true;
    }

    /**
     * Passes method, path, the known headers and the body on, and status, content type and body back.
     */
    private static void forward(HttpExchange exchange, HttpConnection target) throws IOException {
        try {
            // valueOf throws IllegalArgumentException for a method HttpRequestMethod does not
            // list, which the catch below turns into a 502.
            final HttpURLConnection conn = target.openConnection(HttpRequestMethod.valueOf(exchange.getRequestMethod()), exchange.getRequestURI().toString());
            // A 3xx answer is passed back to the client as it is, instead of being followed here.
            conn.setInstanceFollowRedirects(false);
            for (String name : HEADERS) {
                final String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    conn.setRequestProperty(name, value);
                }
            }
            final byte[] body = readAll(exchange.getRequestBody());
            // setDoOutput is called only for a non-empty body, because with it HttpURLConnection
            // would turn a GET into a POST.
            if (body.length > 0) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            final int code = conn.getResponseCode();
            // For 400 and above getInputStream throws, so the body comes from getErrorStream,
            // which may be null; e.g. a 404 passes back with its error body.
            final InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            final byte[] answer = in == null ? new byte[0] : readAll(in);
            if (conn.getContentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", conn.getContentType());
            }
            logger.debug("Relay: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
            // -1 tells HttpServer there is no body; a length of 0 would instead mean a chunked
            // body of any length.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            conn.disconnect();
        } catch (IOException | IllegalArgumentException e) {
            // Any I/O or argument error before the response was sent turns into 502 Bad Gateway.
            logger.severe("Relay: " + exchange.getRequestURI() + ": " + e.getMessage());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_GATEWAY, -1);
        } finally {
            // Runs in every case and releases the client's connection.
            exchange.close();
        }
    }

    /**
     * Reads the stream to its end into memory; closing it is left to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
