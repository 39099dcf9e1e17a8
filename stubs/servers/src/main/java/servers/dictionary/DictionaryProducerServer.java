// Stand-in for the semantic dictionary producer: hands out short-lived presigned URLs to dictionary
// jars of a tenant (bearer token required) and serves the jars behind those URLs.
// GET /dictionaries/<tenant>[?version=<v>] (0 or none: latest) -> {"version":v,"url":"<base>/files/<signature>"}
// GET /files/<signature> -> the jar (404 once expired or unknown).
package servers.dictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DictionaryProducerServer {

    private static final long URL_LIFETIME_MILLIS = 60_000;

    private final String token;

    private final Map<String, NavigableMap<Long, byte[]>> dictionaries = new ConcurrentHashMap<>();

    private final Map<String, Signed> signatures = new ConcurrentHashMap<>();

    private HttpServer server;

    private String baseUrl;

    public DictionaryProducerServer(final String token) {
        this.token = token;
    }

    public void publish(final String tenant, final long version, final byte[] jar) {
        dictionaries.computeIfAbsent(tenant, t -> new ConcurrentSkipListMap<>()).put(version, jar);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mount(server, "");
        server.start();
        return baseUrl;
    }

    /** Serves the two routes on the given (not yet started) server, below the path prefix. */
    public void mount(final HttpServer host, final String prefix) {
        host.createContext(prefix + "/dictionaries/", this::presign);
        host.createContext(prefix + "/files/", this::download);
        baseUrl = "http://127.0.0.1:" + host.getAddress().getPort() + prefix;
    }

    public void stop() {
        server.stop(0);
    }

    private void presign(final HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"invalid token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String tenant = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        final String query = exchange.getRequestURI().getQuery();
        final long asked = query != null && query.startsWith("version=") ? Long.parseLong(query.substring(8)) : 0L;
        final NavigableMap<Long, byte[]> versions = dictionaries.get(tenant);
        final Long version = versions == null || versions.isEmpty() ? null
                : asked == 0L ? versions.lastKey() : versions.containsKey(asked) ? asked : null;
        if (version == null) {
            send(exchange, 404, "{\"error\":\"no such dictionary\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String signature = UUID.randomUUID().toString();
        signatures.put(signature, new Signed(versions.get(version), System.currentTimeMillis() + URL_LIFETIME_MILLIS));
        send(exchange, 200, ("{\"version\":" + version + ",\"url\":\"" + baseUrl + "/files/" + signature + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void download(final HttpExchange exchange) throws IOException {
        final Signed signed = signatures.get(exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
        if (signed == null || signed.expiresAt < System.currentTimeMillis()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, signed.content);
    }

    private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Signed {

        private final byte[] content;

        private final long expiresAt;

        private Signed(final byte[] content, final long expiresAt) {
            this.content = content;
            this.expiresAt = expiresAt;
        }
    }

    /** Arguments: token, folder holding <tenant>/<version>.jar files. */
    public static void main(final String[] args) throws IOException {
        final DictionaryProducerServer server = new DictionaryProducerServer(args[0]);
        try (Stream<Path> jars = Files.walk(Paths.get(args[1]))) {
            for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                server.publish(jar.getParent().getFileName().toString(),
                        Long.parseLong(jar.getFileName().toString().replace(".jar", "")), Files.readAllBytes(jar));
            }
        }
        System.out.println(server.start());
    }
}
