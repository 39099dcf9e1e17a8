// Stand-in for the Claude messages API: POST /v1/messages answers with a text computed from the prompt it receives
// (the user's words in reverse order, upper case when the system prompt asks for it, cut at max_tokens words),
// POST /v1/messages/count_tokens counts the words, GET /v1/models lists the models it holds. Requests need the
// x-api-key and anthropic-version headers. In-memory, 127.0.0.1, port 0.
package servers.claude;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class ClaudeServer {

    private final String apiKey;

    private final List<String> models;

    private final AtomicLong ids = new AtomicLong();

    private HttpServer server;

    /** @param apiKey the only key accepted; @param models the model ids it holds. */
    public ClaudeServer(final String apiKey, final String... models) {
        this.apiKey = apiKey;
        this.models = new ArrayList<>(Arrays.asList(models));
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            send(exchange, 401, error("authentication_error", "invalid x-api-key"));
            return;
        }
        if (exchange.getRequestHeaders().getFirst("anthropic-version") == null) {
            send(exchange, 400, error("invalid_request_error", "anthropic-version: header is required"));
            return;
        }
        if ("GET".equals(exchange.getRequestMethod()) && "/v1/models".equals(path)) {
            final JsonArrayBuilder data = Json.createArrayBuilder();
            // Every model gets the same fixed created_at, and its display_name is only the id with
            // hyphens turned into spaces, unlike the real API, which gives each model its own name
            // and date.
            models.forEach(id -> data.add(Json.createObjectBuilder().add("type", "model").add("id", id).add("display_name", display(id))
                    .add("created_at", "2025-01-01T00:00:00Z")));
            // Query parameters such as limit or after_id are ignored and has_more is always false,
            // so this list never pages, unlike the real models endpoint.
            send(exchange, 200, Json.createObjectBuilder().add("data", data).add("has_more", false)
                    .add("first_id", models.isEmpty() ? "" : models.get(0))
                    .add("last_id", models.isEmpty() ? "" : models.get(models.size() - 1)).build());
            return;
        }
        final boolean count = "/v1/messages/count_tokens".equals(path);
        if (!"POST".equals(exchange.getRequestMethod()) || !count && !"/v1/messages".equals(path)) {
            send(exchange, 404, error("not_found_error", "Not found: " + exchange.getRequestMethod() + " " + path));
            return;
        }
        final JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = Json.createReader(in).readObject();
        } catch (final RuntimeException e) {
            send(exchange, 400, error("invalid_request_error", "The request body is not valid JSON: " + e.getMessage()));
            return;
        }
        final String model = request.getString("model", "");
        if (!models.contains(model)) {
            send(exchange, 404, error("not_found_error", "model: " + model));
            return;
        }
        if (!count && !request.containsKey("max_tokens")) {
            send(exchange, 400, error("invalid_request_error", "max_tokens: Field required"));
            return;
        }
        // A system prompt given as an array of text blocks, which the real API accepts, becomes ""
        // here, because getString with a default only reads a JSON string.
        final String system = request.getString("system", "");
        String user = null;
        for (final JsonValue value : request.getJsonArray("messages") == null ? List.<JsonValue> of() : request.getJsonArray("messages")) {
            final JsonObject message = value.asJsonObject();
            // Only the last user message is kept, and assistant turns are dropped, whereas the
            // real API reads the whole conversation.
            if ("user".equals(message.getString("role", ""))) {
                user = text(message.get("content"));
            }
        }
        if (user == null || user.isBlank()) {
            send(exchange, 400, error("invalid_request_error", "messages: text content blocks must be non-empty"));
            return;
        }
        final int inputTokens = words(system).size() + words(user).size();
        if (count) {
            send(exchange, 200, Json.createObjectBuilder().add("input_tokens", inputTokens).build());
            return;
        }
        final List<String> answer = words(user);
        Collections.reverse(answer);
        final int max = request.getInt("max_tokens");
        final boolean cut = answer.size() > max;
        String text = String.join(" ", cut ? answer.subList(0, max) : answer);
        if (system.toLowerCase(Locale.ROOT).contains("upper")) {
            text = text.toUpperCase(Locale.ROOT);
        }
        // Message ids come from a per-server counter ("msg_1", "msg_2", ...) rather than the real
        // API's opaque ids.
        send(exchange, 200, Json.createObjectBuilder().add("id", "msg_" + ids.incrementAndGet()).add("type", "message")
                .add("role", "assistant").add("model", model)
                .add("content", Json.createArrayBuilder().add(Json.createObjectBuilder().add("type", "text").add("text", text)))
                .add("stop_reason", cut ? "max_tokens" : "end_turn").addNull("stop_sequence")
                .add("usage", Json.createObjectBuilder().add("input_tokens", inputTokens).add("output_tokens", words(text).size())).build());
    }

    /** A message's content: a string, or the text blocks of an array joined. */
    private static String text(final JsonValue content) {
        if (content instanceof JsonString) {
            return ((JsonString) content).getString();
        }
        final StringBuilder out = new StringBuilder();
        if (content != null && content.getValueType() == JsonValue.ValueType.ARRAY) {
            content.asJsonArray().forEach(block -> out.append(out.length() == 0 ? "" : " ").append(block.asJsonObject().getString("text", "")));
        }
        return out.toString();
    }

    private static List<String> words(final String text) {
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(trimmed.split("\\s+")));
    }

    private static String display(final String id) {
        return id.replace('-', ' ');
    }

    private static JsonObject error(final String type, final String message) {
        return Json.createObjectBuilder().add("type", "error")
                .add("error", Json.createObjectBuilder().add("type", type).add("message", message)).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs it by hand: {@code java servers.claude.ClaudeServer <apiKey> [model...]} (default model "claude-sonnet-4-5"). */
    public static void main(final String[] args) throws IOException {
        final String key = args.length == 0 ? "claude-key" : args[0];
        final String[] models = args.length < 2 ? new String[] { "claude-sonnet-4-5" } : Arrays.copyOfRange(args, 1, args.length);
        System.out.println("Claude stand-in at " + new ClaudeServer(key, models).start() + " (key " + key + ")");
    }
}
