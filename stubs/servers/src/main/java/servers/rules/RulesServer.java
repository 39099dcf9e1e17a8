// Stand-in for a tenant's data-quality rules API: GET /api/data-governance/data-quality-rules/runtime-rules answers
// {"data": [the enabled rules]} with an ETag computed from that body; a request whose If-None-Match names the current
// ETag (compared weakly, quotes aside) gets 304. Every call needs "Authorization: Bearer <token>". Rules are kept in memory (two defaults: "Adult"
// and "Email format"), replaceable with putRule. 127.0.0.1, port 0.
package servers.rules;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

public class RulesServer {

    public static final String RULES_PATH = "/api/data-governance/data-quality-rules/runtime-rules";

    private final String token;

    private final Map<String, JsonObject> rules = new LinkedHashMap<>();

    private HttpServer server;

    public RulesServer(final String token) {
        this.token = token;
        putRule(rule("r-adult", "Adult", "!isEmpty(${age})", "${age} >= 18.0", null, "age"));
        putRule(rule("r-email", "Email format", "!isEmpty(${email})", "${email}.matches('^[^@ ]+@[^@ ]+\\\\.[a-z]+$')", null,
                "email"));
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Adds or replaces (by "id") a rule: {id, name, enable, needConvertType, parameters{if,then,elseParameters}, runtimeRule}. */
    public synchronized void putRule(final String json) {
        final JsonObject rule = Json.createReader(new StringReader(json)).readObject();
        rules.put(rule.getString("id"), rule);
    }

    /** Args: token. Prints the base URL and runs until stopped. */
    public static void main(final String[] args) throws IOException {
        System.out.println(new RulesServer(args.length > 0 ? args[0] : "rules-token").start());
    }

    /** A rule over one variable (a ${variable} in its conditions), of type number or text by the variable's use. */
    private static String rule(final String id, final String name, final String ifCondition, final String thenCondition,
            final String elseCondition, final String variable) {
        final JsonArray parameter = Json.createArrayBuilder().add(Json.createObjectBuilder().add("parameter", variable)
                .add("type", "generic")).build();
        final javax.json.JsonObjectBuilder runtimeRule = Json.createObjectBuilder().add("ifCondition", ifCondition).add("thenCondition",
                thenCondition);
        if (elseCondition != null) {
            runtimeRule.add("elseCondition", elseCondition);
        }
        return Json.createObjectBuilder().add("id", id).add("name", name).add("enable", true).add("needConvertType", true)
                .add("parameters", Json.createObjectBuilder().add("ifParameters", parameter).add("thenParameters", parameter)
                        .add("elseParameters", Json.createArrayBuilder()))
                .add("runtimeRule", runtimeRule).build().toString();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"message\":\"missing or wrong bearer token\"}", null);
            } else if (!"GET".equals(exchange.getRequestMethod()) || !RULES_PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "{\"message\":\"no such resource\"}", null);
            } else {
                final String body = body();
                final String etag = "\"" + sha256(body) + "\"";
                if (tag(etag).equals(tag(exchange.getRequestHeaders().getFirst("If-None-Match")))) {
                    send(exchange, 304, null, etag);
                } else {
                    send(exchange, 200, body, etag);
                }
            }
        }
    }

    /** An entity tag compared weakly: without W/ and quotes. */
    private static String tag(final String value) {
        return value == null ? "" : value.replace("W/", "").replace("\"", "").trim();
    }

    private synchronized String body() {
        final JsonArrayBuilder data = Json.createArrayBuilder();
        rules.values().stream().filter(rule -> rule.getBoolean("enable", true)).forEach(data::add);
        return Json.createObjectBuilder().add("data", data).build().toString();
    }

    private static void send(final HttpExchange exchange, final int status, final String body, final String etag) throws IOException {
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String sha256(final String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
