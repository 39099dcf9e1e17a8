// Stand-in for an Ollama language-model server: GET /api/tags lists the models it holds, POST /api/chat
// (non-streaming) answers with a text computed from the messages it receives. In-memory, 127.0.0.1, port 0.
package servers.ollama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class OllamaServer {

    private final List<String> models;

    private HttpServer server;

    /** @param models the names of the models the server holds, e.g. "llama3.2:latest". */
    public OllamaServer(final String... models) {
        this.models = new ArrayList<>(Arrays.asList(models));
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port/"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/tags", this::tags);
        server.createContext("/api/chat", this::chat);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void tags(final HttpExchange exchange) throws IOException {
        final JsonArrayBuilder list = Json.createArrayBuilder();
        for (final String name : models) {
            // In this stub, size and digest come from the name (1024 bytes per character, and the
            // hex of its hashCode), and modified_at is the time of the request. Ollama instead
            // reports the model file's size, its SHA-256 digest and when it was last changed.
            list.add(Json.createObjectBuilder().add("name", name).add("model", name)
                    .add("modified_at", OffsetDateTime.now().toString()).add("size", 1024L * name.length())
                    .add("digest", Integer.toHexString(name.hashCode())));
        }
        send(exchange, 200, Json.createObjectBuilder().add("models", list).build());
    }

    /**
     * The request's stream flag and options are ignored, and the reply is always a single JSON
     * object. Ollama streams the answer in chunks unless stream is false.
     */
    private void chat(final HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error("method not allowed"));
            return;
        }
        final JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = Json.createReader(in).readObject();
        } catch (final RuntimeException e) {
            send(exchange, 400, error("invalid request: " + e.getMessage()));
            return;
        }
        final String model = request.getString("model", "");
        if (!models.contains(model)) {
            send(exchange, 404, error("model \"" + model + "\" not found, try pulling it first"));
            return;
        }
        String system = null;
        String user = null;
        for (final JsonValue value : request.getJsonArray("messages")) {
            final JsonObject message = value.asJsonObject();
            if ("system".equals(message.getString("role", ""))) {
                system = message.getString("content", "");
            } else if ("user".equals(message.getString("role", ""))) {
                user = message.getString("content", "");
            }
        }
        if (user == null) {
            send(exchange, 400, error("no user message"));
            return;
        }
        final String answer = answer(system, user);
        send(exchange, 200, Json.createObjectBuilder().add("model", model).add("created_at", OffsetDateTime.now().toString())
                .add("message", Json.createObjectBuilder().add("role", "assistant").add("content", answer))
                .add("done_reason", "stop").add("done", true)
                .add("prompt_eval_count", words(user) + (system == null ? 0 : words(system)))
                .add("eval_count", words(answer)).build());
    }

    /**
     * The "model": the instruction is the system message, or the user message alone; the text is the user
     * message, or what follows the first ':' of a lone user message. Instructions understood: upper case,
     * lower case, reverse, count words; anything else gets the text echoed back with its word count.
     */
    static String answer(final String system, final String user) {
        final String instruction = (system != null ? system : user).toLowerCase(Locale.ROOT);
        final int colon = user.indexOf(':');
        final String text = (system == null && colon >= 0 ? user.substring(colon + 1) : user).trim();
        if (instruction.contains("upper")) {
            return text.toUpperCase(Locale.ROOT);
        }
        if (instruction.contains("lower")) {
            return text.toLowerCase(Locale.ROOT);
        }
        if (instruction.contains("reverse")) {
            return new StringBuilder(text).reverse().toString();
        }
        if (instruction.contains("count")) {
            return String.valueOf(words(text));
        }
        return "You said (" + words(text) + " words): " + text;
    }

    private static int words(final String text) {
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    private static JsonObject error(final String message) {
        return Json.createObjectBuilder().add("error", message).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs it by hand: {@code java servers.ollama.OllamaServer [model...]} (default model "llama3.2:latest"). */
    public static void main(final String[] args) throws IOException {
        final OllamaServer server = new OllamaServer(args.length == 0 ? new String[] { "llama3.2:latest" } : args);
        System.out.println("Ollama stand-in at " + server.start());
    }
}
