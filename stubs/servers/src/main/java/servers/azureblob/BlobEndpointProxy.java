// Stand-in plumbing for the Azure Blob endpoint: a local HTTP proxy that forwards the requests the code sends to
// Azure's fixed blob host, path-style, to Azurite on this machine.
package servers.azureblob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the public Azure Blob endpoints: an HTTP proxy on 127.0.0.1 (port 0) that a client reaches through its
 * proxy setting (http.proxyHost / http.proxyPort); a request for http://ACCOUNT.blob.core.windows.net/PATH is sent on
 * to a local Blob service (Azurite) as BASE/ACCOUNT/PATH, path style, and its answer handed back unchanged.
 * Run by hand: java servers.azureblob.BlobEndpointProxy http://127.0.0.1:10000
 */
public final class BlobEndpointProxy {

    private static final Set<String> HOP_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade",
            "proxy-connection", "keep-alive", "transfer-encoding", "date");

    private final String base;

    private final HttpClient client = HttpClient.newHttpClient();

    private HttpServer server;

    public BlobEndpointProxy(final String base) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** Starts the proxy; returns its port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::forward);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void forward(final HttpExchange exchange) throws IOException {
        try (exchange) {
            URI requested = exchange.getRequestURI();
            String host = requested.getHost() != null ? requested.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String account = host.split("[.:]")[0];
            String target = base + "/" + account + requested.getRawPath()
                    + (requested.getRawQuery() == null ? "" : "?" + requested.getRawQuery());
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target))
                    .method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(body));
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (!HOP_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                    header.getValue().forEach(v -> request.header(header.getKey(), v));
                }
            }
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            response.headers().map().forEach((name, values) -> {
                if (!HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT)) && !name.startsWith(":")) {
                    exchange.getResponseHeaders().put(name, values);
                }
            });
            byte[] answer = response.body();
            boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || answer.length == 0;
            if ("HEAD".equals(exchange.getRequestMethod())) {
                response.headers().firstValue("content-length")
                        .ifPresent(v -> exchange.getResponseHeaders().set("Content-Length", v));
            }
            exchange.sendResponseHeaders(response.statusCode(), noBody ? -1 : answer.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(final String[] args) throws IOException {
        BlobEndpointProxy proxy = new BlobEndpointProxy(args.length > 0 ? args[0] : "http://127.0.0.1:10000");
        System.out.println("Blob endpoint proxy on 127.0.0.1:" + proxy.start());
    }
}
