// Stand-in for the Gemini API: POST /{version}/models/{model}:generateContent answers with a text computed from the
// prompt it receives (the words of the last content in reverse order, upper case when the system instruction asks
// for it), :countTokens counts the words, :embedContent gives a vector of letter frequencies, GET /{version}/models
// lists the models it holds. The key comes in the x-goog-api-key header or the "key" query parameter.
// In-memory, 127.0.0.1, port 0.
package servers.gemini;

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

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class GeminiServer {

    private static final String[] METHODS = { ":generateContent", ":countTokens", ":embedContent" };

    private final String apiKey;

    private final List<String> models;

    private HttpServer server;

    /** @param apiKey the only key accepted; @param models the model names it holds (without "models/"). */
    public GeminiServer(final String apiKey, final String... models) {
        this.apiKey = apiKey;
        this.models = new ArrayList<>(Arrays.asList(models));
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

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getQuery();
        final String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
        if (!apiKey.equals(key) && (query == null || !Arrays.asList(query.split("&")).contains("key=" + apiKey))) {
            send(exchange, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"));
            return;
        }
        final String[] parts = path.split("/");
        // "", version, "models"[, model:method]
        if (parts.length < 3 || !"models".equals(parts[2])) {
            send(exchange, 404, error(404, "Not found: " + path, "NOT_FOUND"));
            return;
        }
        if (parts.length == 3 && "GET".equals(exchange.getRequestMethod())) {
            final JsonArrayBuilder list = Json.createArrayBuilder();
            // Every model is listed with version "001" and with all three methods. The real list
            // gives each model its own version and methods, and embedding-only models do not offer
            // generateContent there.
            models.forEach(m -> list.add(Json.createObjectBuilder().add("name", "models/" + m).add("version", "001")
                    .add("displayName", m.replace('-', ' ')).add("supportedGenerationMethods",
                            Json.createArrayBuilder().add("generateContent").add("countTokens").add("embedContent"))));
            send(exchange, 200, Json.createObjectBuilder().add("models", list).build());
            return;
        }
        final String target = parts.length == 4 ? parts[3] : "";
        // Only these three methods are routed. Others that the real API offers, such as
        // streamGenerateContent or batchEmbedContents, get a 404 here.
        final String method = Arrays.stream(METHODS).filter(target::endsWith).findFirst().orElse(null);
        if (method == null || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, error(404, "Not found: " + exchange.getRequestMethod() + " " + path, "NOT_FOUND"));
            return;
        }
        final String model = target.substring(0, target.length() - method.length());
        if (!models.contains(model)) {
            send(exchange, 404, error(404, "models/" + model + " is not found for API version " + parts[1], "NOT_FOUND"));
            return;
        }
        final JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = Json.createReader(in).readObject();
        } catch (final RuntimeException e) {
            send(exchange, 400, error(400, "Invalid JSON payload received. " + e.getMessage(), "INVALID_ARGUMENT"));
            return;
        }
        final JsonArray contents = request.getJsonArray("contents");
        // Only the last entry of contents is read, whereas the real API takes in the whole
        // conversation. For embedContent the single content field is read instead.
        final String text = ":embedContent".equals(method) ? text(request.getJsonObject("content"))
                : contents == null || contents.isEmpty() ? "" : text(contents.getJsonObject(contents.size() - 1));
        if (text.isBlank()) {
            send(exchange, 400, error(400, "* GenerateContentRequest.contents: contents is not specified", "INVALID_ARGUMENT"));
            return;
        }
        JsonObject system = request.getJsonObject("system_instruction");
        system = system == null ? request.getJsonObject("systemInstruction") : system;
        final String instruction = text(system);
        // Tokens here are whitespace-separated words of the system instruction plus the last
        // content, not the model tokenizer's tokens that the real API reports. For example,
        // instruction "be brief" with prompt "hello world" gives 4.
        final int promptTokens = words(instruction).size() + words(text).size();
        if (":countTokens".equals(method)) {
            send(exchange, 200, Json.createObjectBuilder().add("totalTokens", promptTokens).build());
        } else if (":embedContent".equals(method)) {
            // The real API returns a vector of the model's embedding size. This stub returns eight
            // shares of the letters, bucketed by (letter - 'a') mod 8, so "ab" gives 0.5, 0.5 and
            // six zeros.
            final int[] counts = new int[8];
            text.toLowerCase(Locale.ROOT).chars().filter(Character::isLetter).forEach(c -> counts[(c - 'a' & 0xFF) % counts.length]++);
            final JsonArrayBuilder values = Json.createArrayBuilder();
            final double total = Math.max(1, Arrays.stream(counts).sum());
            Arrays.stream(counts).forEach(c -> values.add(c / total));
            send(exchange, 200, Json.createObjectBuilder().add("embedding", Json.createObjectBuilder().add("values", values)).build());
        } else {
            // Instead of model output, the reply is the prompt's words in reverse order,
            // upper-cased when the instruction contains "upper". The request's generationConfig,
            // tools and safety settings are never read.
            final List<String> answer = words(text);
            Collections.reverse(answer);
            String reply = String.join(" ", answer);
            if (instruction.toLowerCase(Locale.ROOT).contains("upper")) {
                reply = reply.toUpperCase(Locale.ROOT);
            }
            send(exchange, 200, Json.createObjectBuilder()
                    .add("candidates", Json.createArrayBuilder().add(Json.createObjectBuilder()
                            .add("content", Json.createObjectBuilder()
                                    .add("parts", Json.createArrayBuilder().add(Json.createObjectBuilder().add("text", reply)))
                                    .add("role", "model"))
                            .add("finishReason", "STOP").add("index", 0)))
                    .add("usageMetadata", Json.createObjectBuilder().add("promptTokenCount", promptTokens)
                            .add("candidatesTokenCount", answer.size()).add("totalTokenCount", promptTokens + answer.size()))
                    .add("modelVersion", model).build());
        }
    }

    /** The text parts of a content object joined. */
    private static String text(final JsonObject content) {
        final StringBuilder out = new StringBuilder();
        if (content != null && content.getJsonArray("parts") != null) {
            for (final JsonValue part : content.getJsonArray("parts")) {
                out.append(out.length() == 0 ? "" : " ").append(part.asJsonObject().getString("text", ""));
            }
        }
        return out.toString();
    }

    private static List<String> words(final String text) {
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(trimmed.split("\\s+")));
    }

    private static JsonObject error(final int code, final String message, final String status) {
        return Json.createObjectBuilder()
                .add("error", Json.createObjectBuilder().add("code", code).add("message", message).add("status", status)).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs it by hand: {@code java servers.gemini.GeminiServer <apiKey> [model...]} (default model "gemini-2.0-flash"). */
    public static void main(final String[] args) throws IOException {
        final String key = args.length == 0 ? "gemini-key" : args[0];
        final String[] models = args.length < 2 ? new String[] { "gemini-2.0-flash" } : Arrays.copyOfRange(args, 1, args.length);
        System.out.println("Gemini stand-in at " + new GeminiServer(key, models).start() + " (key " + key + ")");
    }
}
