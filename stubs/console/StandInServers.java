// Stand-in for the management console and for Elasticsearch, the two servers that 003_obnonex talks to.
// Console: register (POST /api/nodes, checks controllerKey), node status (PUT /api/nodes/<id>/status),
// rules download (GET /api/nodes/<id>/rules), events (POST /api/nodes/<id>/events), all but register with
// the node's Basic auth; a node stays pending (403) until assigned by --assign or POST /admin/nodes/<id>/assign;
// GET /admin/events lists the events received. Elasticsearch: POST /_bulk (NDJSON, Basic auth), GET /_search.
// Run: java stubs/console/StandInServers.java --console-port 8090 --es-port 9200 --key secret --rules r.armr
//      [--assign] [--es-auth user:password]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServers {

    static final class Node {
        final String id;
        final String password;
        volatile boolean assigned;

        Node(String id, String password, boolean assigned) {
            this.id = id;
            this.password = password;
            this.assigned = assigned;
        }
    }

    private static final Pattern NODE_PATH = Pattern.compile("/api/nodes/([^/]+)/(status|rules|events)");
    private static final Pattern ASSIGN_PATH = Pattern.compile("/admin/nodes/([^/]+)/assign");

    final String key;
    final Path rules;
    final boolean assign;
    final String esAuth;
    final Map<String, Node> nodes = new ConcurrentHashMap<>();
    final List<String> statusRequests = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String[]> documents = new CopyOnWriteArrayList<>();
    final AtomicInteger bulkRequests = new AtomicInteger();
    private final AtomicInteger nodeCount = new AtomicInteger();
    private HttpServer console;
    private HttpServer elasticsearch;

    StandInServers(String key, Path rules, boolean assign, String esAuth) {
        this.key = key;
        this.rules = rules;
        this.assign = assign;
        this.esAuth = esAuth;
    }

    public static void main(String[] args) throws IOException {
        int consolePort = 8090, esPort = 9200;
        String key = null, rules = null, esAuth = null;
        boolean assign = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--console-port": consolePort = Integer.parseInt(args[++i]); break;
                case "--es-port": esPort = Integer.parseInt(args[++i]); break;
                case "--key": key = args[++i]; break;
                case "--rules": rules = args[++i]; break;
                case "--es-auth": esAuth = args[++i]; break;
                case "--assign": assign = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (key == null || rules == null) {
            throw new IllegalArgumentException("--key and --rules are required");
        }
        StandInServers servers = new StandInServers(key, Paths.get(rules), assign, esAuth);
        servers.start(consolePort, esPort);
        System.out.println("console stand-in on http://127.0.0.1:" + servers.consolePort()
                + ", Elasticsearch stand-in on http://127.0.0.1:" + servers.esPort());
    }

    /** Port 0 picks a free port. */
    void start(int consolePort, int esPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        console = HttpServer.create(new InetSocketAddress(loopback, consolePort), 0);
        console.createContext("/", ex -> handle(ex, true));
        console.start();
        elasticsearch = HttpServer.create(new InetSocketAddress(loopback, esPort), 0);
        elasticsearch.createContext("/", ex -> handle(ex, false));
        elasticsearch.start();
    }

    void stop() {
        console.stop(0);
        elasticsearch.stop(0);
    }

    int consolePort() {
        return console.getAddress().getPort();
    }

    int esPort() {
        return elasticsearch.getAddress().getPort();
    }

    private void handle(HttpExchange ex, boolean isConsole) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            int code = isConsole ? console(ex, method, path, auth, body) : elasticsearch(ex, method, path, auth, body);
            System.out.println((isConsole ? "console: " : "elasticsearch: ") + method + " " + path + " -> " + code);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private int console(HttpExchange ex, String method, String path, String auth, String body) throws Exception {
        if (method.equals("POST") && path.equals("/api/nodes")) {
            if (!key.equals(field(body, "controllerKey"))) {
                return send(ex, 403, "text/plain", "Registration refused: invalid controller key");
            }
            Node node = new Node("node-" + nodeCount.incrementAndGet(), UUID.randomUUID().toString(), assign);
            nodes.put(node.id, node);
            System.out.println("registered " + node.id + (assign ? " (assigned)" : " (pending)"));
            return send(ex, 200, "application/json", "{\"nodeId\":\"" + node.id + "\",\"password\":\"" + node.password + "\"}");
        }
        Matcher m = ASSIGN_PATH.matcher(path);
        if (method.equals("POST") && m.matches()) {
            Node node = nodes.get(m.group(1));
            if (node == null) {
                return send(ex, 404, "text/plain", "unknown node");
            }
            node.assigned = true;
            return send(ex, 200, "application/json", "{}");
        }
        if (method.equals("GET") && path.equals("/admin/events")) {
            return send(ex, 200, "application/x-ndjson", String.join("\n", events));
        }
        m = NODE_PATH.matcher(path);
        if (!m.matches()) {
            return send(ex, 404, "text/plain", "no such route");
        }
        Node node = nodes.get(m.group(1));
        if (node == null) {
            return send(ex, 404, "text/plain", "unknown node");
        }
        if (!basic(node.id + ":" + node.password).equals(auth)) {
            return send(ex, 401, "text/plain", "invalid credentials");
        }
        switch (method + " " + m.group(2)) {
            case "PUT status":
                statusRequests.add(body);
                if (!node.assigned) {
                    return send(ex, 403, "text/plain", "node pending assignment");
                }
                boolean current = md5(Files.readAllBytes(rules)).equals(field(body, "jvcRulesMd5"));
                return send(ex, 200, "application/json", "{\"status\":\"" + (current ? "ASSIGNED" : "REFRESH_REQUIRED") + "\"}");
            case "GET rules":
                byte[] bytes = Files.readAllBytes(rules);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                return 200;
            case "POST events":
                events.add(body);
                return send(ex, 200, "application/json", "{}");
            default:
                return send(ex, 405, "text/plain", "method not allowed");
        }
    }

    private int elasticsearch(HttpExchange ex, String method, String path, String auth, String body) throws IOException {
        // Without --es-auth any Basic header passes, but a request with no header is always
        // refused. An Elasticsearch with security off needs no header, and one with security on
        // checks the user and password against its users.
        if (auth == null || !auth.startsWith("Basic ") || (esAuth != null && !basic(esAuth).equals(auth))) {
            return send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
        }
        if (method.equals("POST") && path.equals("/_bulk")) {
            bulkRequests.incrementAndGet();
            String index = null;
            // Every non-blank line after an action line is taken as that action's document. A
            // delete action, which has no source line in Elasticsearch, would therefore pair with
            // the next action line here. The index comes only from the action line, because a
            // /<index>/_bulk path does not match this route.
            for (String line : body.split("\n")) {
                if (line.isBlank()) continue;
                if (index == null) {
                    index = field(line, "_index");
                } else {
                    documents.add(new String[] {index, line});
                    index = null;
                }
            }
            // The reply always reports errors false with no items, whatever was sent, whereas
            // Elasticsearch returns one item per action with its own status.
            return send(ex, 200, "application/json", "{\"took\":0,\"errors\":false,\"items\":[]}");
        }
        if (method.equals("GET") && path.equals("/_search")) {
            StringBuilder hits = new StringBuilder();
            // Any query is ignored and every stored document is returned, whereas Elasticsearch
            // returns 10 hits by default and adds _id and _score to each hit.
            for (String[] doc : documents) {
                hits.append(hits.length() > 0 ? "," : "").append("{\"_index\":\"").append(doc[0]).append("\",\"_source\":").append(doc[1]).append('}');
            }
            return send(ex, 200, "application/json", "{\"hits\":{\"total\":{\"value\":" + documents.size() + "},\"hits\":[" + hits + "]}}");
        }
        return send(ex, 404, "application/json", "{\"error\":\"no such route\"}");
    }

    /** The string value of a JSON key, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String basic(String pair) {
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static int send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        return code;
    }
}
