// Part of the CyberArk stand-ins (CCP REST server, local credential provider): the secrets they hold, found by
// application id, safe, folder and object name, and the query strings of the requests they received.
package servers.cyberark;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Secrets {

    private final Map<List<String>, String> values = new ConcurrentHashMap<>();

    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public void put(final String appId, final String safe, final String folder, final String object, final String secret) {
        values.put(List.of(appId, safe, folder, object), secret);
    }

    /** Stores "appId/safe/folder/object=secret" (the form main takes). */
    public void put(final String entry) {
        final int eq = entry.indexOf('=');
        final String[] path = eq < 0 ? new String[0] : entry.substring(0, eq).split("/", 4);
        if (path.length != 4) {
            throw new IllegalArgumentException("expected appId/safe/folder/object=secret: " + entry);
        }
        put(path[0], path[1], path[2], path[3], entry.substring(eq + 1));
    }

    /** The query parameters of every request received, in order. */
    public List<Map<String, String>> requests() {
        return requests;
    }

    /** The parameters of the request (recorded); a name without value maps to "". */
    Map<String, String> query(final HttpExchange exchange) {
        final Map<String, String> params = new java.util.LinkedHashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        requests.add(params);
        return params;
    }

    /** The secret the parameters AppID, Safe, Folder (default "root") and Object name; null if none is held. */
    String find(final Map<String, String> params) {
        final String appId = params.get("AppID");
        final String safe = params.get("Safe");
        final String object = params.get("Object");
        if (appId == null || safe == null || object == null) {
            return null;
        }
        return values.get(List.of(appId, safe, params.getOrDefault("Folder", "root"), object));
    }

    static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(final String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
