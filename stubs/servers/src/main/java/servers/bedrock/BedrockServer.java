// Stand-in for Amazon Bedrock: the control plane's GET /foundation-models lists the models it holds, the runtime's
// POST /model/{modelId}/invoke answers with a text computed from the request body, in the body shape of the model
// family the request is written for (messages -> Anthropic, inputText -> Titan, prompt -> Llama/Mistral).
// Requests are not signature-checked. In-memory, 127.0.0.1, port 0; one server for both endpoints.
package servers.bedrock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class BedrockServer {

    private final Map<String, String> models = new LinkedHashMap<>();

    private HttpServer server;

    /** Adds a foundation model (id, display name). */
    public BedrockServer model(final String id, final String name) {
        models.put(id, name);
        return this;
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/foundation-models", this::list);
        server.createContext("/model/", this::invoke);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void list(final HttpExchange exchange) throws IOException {
        final JsonArrayBuilder list = Json.createArrayBuilder();
        // Every model is listed with TEXT in and out, ACTIVE status and an ARN in us-east-1, and
        // query filters such as byProvider are ignored; Bedrock lists each model's own modalities
        // and lifecycle, in the region of the endpoint called, and applies the filters.
        models.forEach((id, name) -> list.add(Json.createObjectBuilder()
                .add("modelArn", "arn:aws:bedrock:us-east-1::foundation-model/" + id).add("modelId", id)
                .add("modelName", name).add("providerName", id.substring(0, Math.max(0, id.indexOf('.'))))
                .add("inputModalities", Json.createArrayBuilder().add("TEXT"))
                .add("outputModalities", Json.createArrayBuilder().add("TEXT"))
                .add("modelLifecycle", Json.createObjectBuilder().add("status", "ACTIVE"))));
        send(exchange, 200, Json.createObjectBuilder().add("modelSummaries", list).build(), null);
    }

    private void invoke(final HttpExchange exchange) throws IOException {
        final String[] path = exchange.getRequestURI().getRawPath().split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4 || !"invoke".equals(path[3])) {
            send(exchange, 404, error("Unknown operation"), "UnknownOperationException");
            return;
        }
        final String model = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
        if (!models.containsKey(model)) {
            send(exchange, 404, error("Could not resolve the foundation model from the model identifier " + model),
                    "ResourceNotFoundException");
            return;
        }
        final JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = Json.createReader(in).readObject();
        } catch (final RuntimeException e) {
            send(exchange, 400, error("Malformed input request: " + e.getMessage()), "ValidationException");
            return;
        }
        if (request.containsKey("messages")) {
            String user = null;
            // Only the last user message counts, and of a content array only its first block's
            // text; Bedrock passes the whole conversation, assistant turns included, to the model.
            for (final JsonValue value : request.getJsonArray("messages")) {
                final JsonObject message = value.asJsonObject();
                if ("user".equals(message.getString("role", ""))) {
                    final JsonValue content = message.get("content");
                    user = content.getValueType() == JsonValue.ValueType.STRING ? message.getString("content")
                            : content.asJsonArray().getJsonObject(0).getString("text", "");
                }
            }
            if (user == null) {
                send(exchange, 400, error("messages: at least one user message is required"), "ValidationException");
                return;
            }
            final String system = request.containsKey("system") ? request.getString("system") : null;
            final String answer = answer(system, user);
            send(exchange, 200, Json.createObjectBuilder().add("id", "msg_" + Integer.toHexString(user.hashCode()))
                    .add("type", "message").add("role", "assistant").add("model", model)
                    .add("content", Json.createArrayBuilder().add(Json.createObjectBuilder().add("type", "text").add("text", answer)))
                    .add("stop_reason", "end_turn").add("usage", Json.createObjectBuilder()
                            .add("input_tokens", words(user) + (system == null ? 0 : words(system))).add("output_tokens", words(answer)))
                    .build(), null);
        } else if (request.containsKey("inputText")) {
            final String prompt = request.getString("inputText");
            final String answer = answer(null, prompt);
            send(exchange, 200, Json.createObjectBuilder().add("inputTextTokenCount", words(prompt))
                    .add("results", Json.createArrayBuilder().add(Json.createObjectBuilder().add("tokenCount", words(answer))
                            .add("outputText", answer).add("completionReason", "FINISH")))
                    .build(), null);
        } else if (request.containsKey("prompt")) {
            final String prompt = request.getString("prompt");
            final String answer = answer(null, prompt);
            send(exchange, 200, Json.createObjectBuilder().add("generation", answer).add("prompt_token_count", words(prompt))
                    .add("generation_token_count", words(answer)).add("stop_reason", "stop").build(), null);
        } else {
            send(exchange, 400, error("Malformed input request: one of messages, inputText or prompt is required"),
                    "ValidationException");
        }
    }

    /**
     * The "model": the instruction is the system text, or the prompt alone; the text is the prompt, or what follows
     * the first ':' of a lone prompt. Instructions understood: upper case, lower case, reverse, count words, json
     * (an object with the text and its word count); anything else gets the text echoed back with its word count.
     */
    static String answer(final String system, final String prompt) {
        // Unlike Bedrock, which runs the named model, the answer here depends only on the system
        // text and the prompt: the model id and fields such as max_tokens or temperature change
        // nothing.
        final String instruction = (system != null ? system : prompt).toLowerCase(Locale.ROOT);
        final int colon = prompt.indexOf(':');
        final String text = (system == null && colon >= 0 ? prompt.substring(colon + 1) : prompt).trim();
        if (instruction.contains("json")) {
            return Json.createObjectBuilder().add("text", text).add("words", words(text)).build().toString();
        }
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
        // Every token count in the answers is this whitespace word count; Bedrock reports counts
        // from the model's tokenizer, which usually differ.
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    private static JsonObject error(final String message) {
        return Json.createObjectBuilder().add("message", message).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body, final String errorType)
            throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (errorType != null) {
            exchange.getResponseHeaders().set("x-amzn-ErrorType", errorType);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs it by hand: {@code java servers.bedrock.BedrockServer [modelId=Name...]} (default
     * "anthropic.claude-3-haiku-20240307-v1:0=Claude 3 Haiku" and "amazon.titan-text-lite-v1=Titan Text G1 - Lite").
     */
    public static void main(final String[] args) throws IOException {
        final BedrockServer server = new BedrockServer();
        final String[] models = args.length > 0 ? args
                : new String[] { "anthropic.claude-3-haiku-20240307-v1:0=Claude 3 Haiku", "amazon.titan-text-lite-v1=Titan Text G1 - Lite" };
        for (final String model : models) {
            final int eq = model.indexOf('=');
            server.model(eq < 0 ? model : model.substring(0, eq), eq < 0 ? model : model.substring(eq + 1));
        }
        System.out.println("Bedrock stand-in at " + server.start());
    }
}
