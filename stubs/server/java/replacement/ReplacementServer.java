/*
 * Replacement server: stands in, on this machine, for the outside servers the app calls (journey
 * planner, map tiles, route and tour portals, ticket shop, ticketing dataportal, message of the
 * day). One program on the JDK's com.sun.net.httpserver, listening on ports 80 and 443; the app
 * reaches it by the host names its code uses (stubs/server/hosts, given to the JVM with
 * -Djdk.net.hosts.file) and trusts its certificate (made by keytool at build time) through
 * -Djavax.net.ssl.trustStore. Each endpoint computes its answer from the request and the small
 * data set in stubs/server/data.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    /** One request as an endpoint sees it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final byte[] body;
        /** The request's headers (set by the dispatcher). */
        public com.sun.net.httpserver.Headers headers = new com.sun.net.httpserver.Headers();

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
            addParams(query);
            if (body.length > 0 && !body(body).trim().startsWith("<") && !body(body).trim().startsWith("{")) {
                addParams(body(body));
            }
        }

        private void addParams(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String bodyText() {
            return body(body);
        }

        private static String body(byte[] b) {
            return new String(b, StandardCharsets.UTF_8);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    /** An answer: status, content type and bytes. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;

        public Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public static Reply text(String contentType, String text) {
            return new Reply(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    private static final Map<String, Endpoint> ROUTES = new LinkedHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    private ReplacementServer() {
    }

    /** Routes requests for a host (or "*" for any) whose path starts with the prefix. */
    public static synchronized void route(String host, String pathPrefix, Endpoint endpoint) {
        ROUTES.put(host + pathPrefix, endpoint);
    }

    /**
     * Starts both listeners once per JVM; later calls do nothing (also from another class loader,
     * as each Robolectric sandbox has its own: the JVM-wide property tells).
     */
    public static synchronized void start() throws Exception {
        if (http != null || System.getProperty("replacement.started") != null) return;
        System.setProperty("replacement.started", "true");
        Endpoints.register();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port("replacement.httpPort", 80)), 0);
        http.createContext("/", ReplacementServer::dispatch);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port("replacement.httpsPort", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", ReplacementServer::dispatch);
        https.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server listening on 127.0.0.1:80 and :443");
    }

    /** A file of the data set in stubs/server/data. */
    public static byte[] data(String name) throws IOException {
        return Files.readAllBytes(new File(dataDir(), name).toPath());
    }

    public static File dataDir() {
        return new File(System.getProperty("replacement.data", "stubs/server/data"));
    }

    private static int port(String property, int fallback) {
        return Integer.getInteger(property, fallback);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("replacement.keystore", "target/stubs/server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(exchange.getRequestMethod(), host, path,
                    exchange.getRequestURI().getRawQuery(), readAll(exchange.getRequestBody()));
            request.headers = exchange.getRequestHeaders();
            Endpoint endpoint = find(host, path);
            reply = endpoint == null ? new Reply(404, "text/plain", ("no endpoint for " + host + path).getBytes(StandardCharsets.UTF_8))
                    : endpoint.handle(request);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private static synchronized Endpoint find(String host, String path) {
        Endpoint best = null;
        int bestLength = -1;
        for (Map.Entry<String, Endpoint> route : ROUTES.entrySet()) {
            String key = route.getKey();
            int slash = key.indexOf('/');
            String routeHost = slash < 0 ? key : key.substring(0, slash);
            String prefix = slash < 0 ? "/" : key.substring(slash);
            boolean hostMatches = routeHost.equals("*") || routeHost.equalsIgnoreCase(host);
            if (hostMatches && path.startsWith(prefix) && prefix.length() > bestLength) {
                best = route.getValue();
                bestLength = prefix.length();
            }
        }
        return best;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
