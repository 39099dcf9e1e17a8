// Stand-in for Azure Data Lake Storage Gen2 (the DFS REST API, path-style URLs /account/filesystem/path): create, append,
// flush, read, list and delete of files held in memory. Requests must carry a shared-key Authorization header.
package servers.adls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdlsServer {

    private final Map<String, ByteArrayOutputStream> files = new TreeMap<>();

    private HttpServer server;

    /** Starts on 127.0.0.1, port 0; returns the base URL (the service URL of every account). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        final String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceAll("^/+|/+$", "");
        final Map<String, String> query = new TreeMap<>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (final String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                final String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("SharedKey " + path.split("/")[0] + ":")) {
            reply(exchange, 403, "{\"error\":{\"code\":\"AuthenticationFailed\"}}");
            return;
        }
        switch (exchange.getRequestMethod()) {
        case "PUT":
            files.put(path, new ByteArrayOutputStream());
            reply(exchange, 201, "");
            return;
        case "PATCH":
            final ByteArrayOutputStream file = files.get(path);
            if (file == null) {
                reply(exchange, 404, "{\"error\":{\"code\":\"PathNotFound\"}}");
            } else if ("append".equals(query.get("action"))) {
                if (Long.parseLong(query.getOrDefault("position", "0")) != file.size()) {
                    reply(exchange, 400, "{\"error\":{\"code\":\"InvalidFlushPosition\"}}");
                    return;
                }
                file.write(body);
                reply(exchange, 202, "");
            } else {
                reply(exchange, Long.parseLong(query.getOrDefault("position", "0")) == file.size() ? 200 : 400, "");
            }
            return;
        case "DELETE":
            final boolean found = files.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
            reply(exchange, found ? 200 : 404, found ? "" : "{\"error\":{\"code\":\"PathNotFound\"}}");
            return;
        case "GET":
            if ("filesystem".equals(query.get("resource"))) {
                final String prefix = path + "/" + query.getOrDefault("directory", "").replaceAll("^/+|/+$", "");
                reply(exchange, 200, "{\"paths\":[" + files.keySet().stream().filter(k -> k.startsWith(prefix + "/"))
                        .map(k -> "{\"name\":\"" + k.substring(path.length() + 1).replace("\"", "\\\"") + "\",\"contentLength\":\""
                                + files.get(k).size() + "\"}")
                        .collect(Collectors.joining(",")) + "]}");
                return;
            }
            final ByteArrayOutputStream content = files.get(path);
            if (content == null) {
                reply(exchange, 404, "{\"error\":{\"code\":\"PathNotFound\"}}");
            } else {
                exchange.sendResponseHeaders(200, content.size() == 0 ? -1 : content.size());
                exchange.getResponseBody().write(content.toByteArray());
                exchange.close();
            }
            return;
        default:
            reply(exchange, 405, "");
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    public static void main(final String[] args) throws Exception {
        System.out.println("ADLS Gen2 stand-in at " + new AdlsServer().start());
        Thread.currentThread().join();
    }
}
