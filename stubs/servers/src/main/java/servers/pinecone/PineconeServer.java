// Stand-in for the Pinecone vector database: the control plane (GET /indexes lists the indexes, POST /indexes creates
// one) and each index's data plane under /index/<name>/ (vectors/upsert, query, vectors/fetch, vectors/update,
// vectors/delete, describe_index_stats), with vectors kept in memory per namespace and queries answered with the
// nearest vectors by the index's metric (cosine, dotproduct, euclidean) and metadata filters ($eq, $ne, $gt, $gte,
// $lt, $lte, $in, $nin, $exists, $and, $or). Every call needs the Api-Key header. 127.0.0.1, port 0.
package servers.pinecone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class PineconeServer {

    /** Vectors an index holds when full (for indexFullness). */
    private static final double CAPACITY = 100_000;

    private final String apiKey;

    private final Map<String, Index> indexes = new LinkedHashMap<>();

    private HttpServer server;

    public PineconeServer(final String apiKey) {
        this.apiKey = apiKey;
    }

    /** Starts on 127.0.0.1 with a free port and returns the control plane's base URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One server serves both the control plane and every index's data plane, with each index
        // under /index/<name>. Pinecone gives every index its own host, so the host reported here
        // also carries that path.
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Creates an empty index and returns its endpoint ("http://127.0.0.1:port/index/name"). */
    public synchronized String createIndex(final String name, final int dimension, final String metric) {
        indexes.put(name, new Index(dimension, metric));
        return "http://" + host(name);
    }

    /** Args: api key, then indexes to create as name:dimension:metric. Prints the base URL and runs until stopped. */
    public static void main(final String[] args) throws IOException {
        final PineconeServer server = new PineconeServer(args.length > 0 ? args[0] : "pinecone-key");
        final String base = server.start();
        for (int i = 1; i < args.length; i++) {
            final String[] spec = args[i].split(":");
            System.out.println(server.createIndex(spec[0], Integer.parseInt(spec[1]), spec.length > 2 ? spec[2] : "cosine"));
        }
        System.out.println(base);
    }

    private String host(final String name) {
        return "127.0.0.1:" + server.getAddress().getPort() + "/index/" + name;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
                send(exchange, 401, error(16, "Invalid API Key"));
                return;
            }
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            final JsonObject body = "POST".equals(method) ? read(exchange) : JsonValue.EMPTY_JSON_OBJECT;
            if (body == null) {
                send(exchange, 400, error(3, "The request body is no JSON object"));
            } else if ("/indexes".equals(path)) {
                send(exchange, "POST".equals(method) ? 201 : 200, "POST".equals(method) ? create(body) : list());
            } else if (path.startsWith("/index/")) {
                final String[] parts = path.substring("/index/".length()).split("/", 2);
                final Index index = indexes.get(parts[0]);
                if (index == null) {
                    send(exchange, 404, error(5, "Index '" + parts[0] + "' not found"));
                } else {
                    index.call(exchange, parts.length > 1 ? parts[1] : "", body);
                }
            } else {
                send(exchange, 404, error(5, "Not found: " + path));
            }
        } catch (final IllegalArgumentException e) {
            send(exchange, 400, error(3, e.getMessage()));
        }
    }

    private JsonObject list() {
        final JsonArrayBuilder list = Json.createArrayBuilder();
        indexes.forEach((name, index) -> list.add(describe(name, index)));
        return Json.createObjectBuilder().add("indexes", list).build();
    }

    private JsonObject create(final JsonObject body) {
        final String name = body.getString("name");
        if (indexes.containsKey(name)) {
            // A duplicate name gets 400 in this stub, whereas Pinecone answers 409 Conflict.
            throw new IllegalArgumentException("Index '" + name + "' already exists");
        }
        // Any spec in the body (serverless or pod settings) is ignored; only name, dimension and
        // metric are read.
        createIndex(name, body.getInt("dimension"), body.getString("metric", "cosine"));
        return describe(name, indexes.get(name));
    }

    private JsonObject describe(final String name, final Index index) {
        // The status is ready at once in this stub, whereas a newly created Pinecone index takes a
        // while before it reports ready.
        return Json.createObjectBuilder().add("name", name).add("dimension", index.dimension).add("metric", index.metric)
                .add("host", host(name)).add("status", Json.createObjectBuilder().add("ready", true).add("state", "Ready")).build();
    }

    private static JsonObject read(final HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            return Json.createReader(in).readObject();
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    private static JsonObject error(final int code, final String message) {
        return Json.createObjectBuilder().add("code", code).add("message", message).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Vector {

        private double[] values;

        private JsonObject metadata;
    }

    private static final class Index {

        private final int dimension;

        private final String metric;

        private final Map<String, Map<String, Vector>> namespaces = new LinkedHashMap<>();

        private Index(final int dimension, final String metric) {
            this.dimension = dimension;
            this.metric = metric;
        }

        private void call(final HttpExchange exchange, final String operation, final JsonObject body) throws IOException {
            final Map<String, Vector> vectors = namespaces.computeIfAbsent(body.getString("namespace", ""), k -> new LinkedHashMap<>());
            switch (operation) {
            case "vectors/upsert":
                upsert(exchange, vectors, body);
                break;
            case "query":
                query(exchange, vectors, body);
                break;
            case "vectors/fetch":
                fetch(exchange);
                break;
            case "vectors/update":
                update(exchange, vectors, body);
                break;
            case "vectors/delete":
                delete(exchange, vectors, body);
                break;
            case "describe_index_stats":
                stats(exchange, body);
                break;
            default:
                send(exchange, 404, error(5, "Not found: " + operation));
            }
        }

        private void upsert(final HttpExchange exchange, final Map<String, Vector> vectors, final JsonObject body) throws IOException {
            final JsonArray list = body.getJsonArray("vectors");
            for (final JsonValue item : list) {
                final JsonObject object = item.asJsonObject();
                final Vector vector = new Vector();
                // Only dense values of exactly the index dimension are read. The sparseValues that
                // Pinecone accepts on upsert are ignored here.
                vector.values = values(object.getJsonArray("values"));
                vector.metadata = withoutNulls(object.getJsonObject("metadata"));
                vectors.put(object.getString("id"), vector);
            }
            send(exchange, 200, Json.createObjectBuilder().add("upsertedCount", list.size()).build());
        }

        private void query(final HttpExchange exchange, final Map<String, Vector> vectors, final JsonObject body) throws IOException {
            final double[] target;
            if (body.containsKey("vector")) {
                target = values(body.getJsonArray("vector"));
            } else {
                final Vector byId = vectors.get(body.getString("id"));
                target = byId == null ? null : byId.values;
            }
            final JsonObject filter = body.getJsonObject("filter");
            final List<Map.Entry<String, Double>> scores = new ArrayList<>();
            if (target != null) {
                vectors.forEach((id, v) -> {
                    if (filter == null || matches(v.metadata, filter)) {
                        scores.add(Map.entry(id, score(target, v.values)));
                    }
                });
            }
            final Comparator<Map.Entry<String, Double>> order = Map.Entry.comparingByValue();
            scores.sort("euclidean".equals(metric) ? order : order.reversed());
            final JsonArrayBuilder matches = Json.createArrayBuilder();
            // topK defaults to 10 in this stub, whereas Pinecone requires it in every query.
            scores.stream().limit(body.getInt("topK", 10)).forEach(score -> {
                final Vector v = vectors.get(score.getKey());
                final JsonObjectBuilder match = Json.createObjectBuilder().add("id", score.getKey()).add("score", score.getValue());
                if (body.getBoolean("includeValues", false)) {
                    match.add("values", array(v.values));
                }
                if (body.getBoolean("includeMetadata", false) && v.metadata != null) {
                    match.add("metadata", v.metadata);
                }
                matches.add(match);
            });
            send(exchange, 200, Json.createObjectBuilder().add("matches", matches).add("namespace", body.getString("namespace", "")).build());
        }

        private void fetch(final HttpExchange exchange) throws IOException {
            final List<String> ids = new ArrayList<>();
            String namespace = "";
            final String query = exchange.getRequestURI().getRawQuery();
            for (final String pair : query == null ? new String[0] : query.split("&")) {
                final String[] kv = pair.split("=", 2);
                final String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if ("ids".equals(kv[0])) {
                    ids.add(value);
                } else if ("namespace".equals(kv[0])) {
                    namespace = value;
                }
            }
            final Map<String, Vector> vectors = namespaces.getOrDefault(namespace, Map.of());
            final JsonObjectBuilder found = Json.createObjectBuilder();
            for (final String id : ids) {
                final Vector v = vectors.get(id);
                if (v != null) {
                    final JsonObjectBuilder item = Json.createObjectBuilder().add("id", id).add("values", array(v.values));
                    if (v.metadata != null) {
                        item.add("metadata", v.metadata);
                    }
                    found.add(id, item);
                }
            }
            send(exchange, 200, Json.createObjectBuilder().add("vectors", found).add("namespace", namespace).build());
        }

        private void update(final HttpExchange exchange, final Map<String, Vector> vectors, final JsonObject body) throws IOException {
            final Vector v = vectors.get(body.getString("id"));
            if (v == null) {
                send(exchange, 404, error(5, "Vector ID not found: " + body.getString("id")));
                return;
            }
            if (body.containsKey("values")) {
                v.values = values(body.getJsonArray("values"));
            }
            final JsonObject set = withoutNulls(body.getJsonObject("setMetadata"));
            if (set != null) {
                final JsonObjectBuilder merged = Json.createObjectBuilder(v.metadata == null ? JsonValue.EMPTY_JSON_OBJECT : v.metadata);
                set.forEach(merged::add);
                v.metadata = merged.build();
            }
            send(exchange, 200, JsonValue.EMPTY_JSON_OBJECT);
        }

        private void delete(final HttpExchange exchange, final Map<String, Vector> vectors, final JsonObject body) throws IOException {
            if (body.getBoolean("deleteAll", false)) {
                vectors.clear();
            }
            if (body.containsKey("ids")) {
                body.getJsonArray("ids").getValuesAs(javax.json.JsonString::getString).forEach(vectors::remove);
            }
            final JsonObject filter = body.getJsonObject("filter");
            if (filter != null) {
                vectors.values().removeIf(v -> matches(v.metadata, filter));
            }
            send(exchange, 200, JsonValue.EMPTY_JSON_OBJECT);
        }

        private void stats(final HttpExchange exchange, final JsonObject body) throws IOException {
            final JsonObject filter = body.getJsonObject("filter");
            final JsonObjectBuilder counts = Json.createObjectBuilder();
            long total = 0;
            for (final Map.Entry<String, Map<String, Vector>> namespace : namespaces.entrySet()) {
                final long count = namespace.getValue().values().stream().filter(v -> filter == null || matches(v.metadata, filter)).count();
                if (count > 0) {
                    counts.add(namespace.getKey(), Json.createObjectBuilder().add("vectorCount", count));
                    total += count;
                }
            }
            send(exchange, 200, Json.createObjectBuilder().add("namespaces", counts).add("dimension", dimension)
                    .add("indexFullness", total / CAPACITY).add("totalVectorCount", total).build());
        }

        private double[] values(final JsonArray array) {
            if (array == null || array.size() != dimension) {
                throw new IllegalArgumentException("Vector dimension " + (array == null ? 0 : array.size())
                        + " does not match the dimension of the index " + dimension);
            }
            return array.getValuesAs(JsonNumber.class).stream().mapToDouble(JsonNumber::doubleValue).toArray();
        }

        private double score(final double[] a, final double[] b) {
            double dot = 0;
            double na = 0;
            double nb = 0;
            double distance = 0;
            for (int i = 0; i < a.length; i++) {
                dot += a[i] * b[i];
                na += a[i] * a[i];
                nb += b[i] * b[i];
                distance += (a[i] - b[i]) * (a[i] - b[i]);
            }
            switch (metric) {
            case "euclidean":
                return Math.sqrt(distance);
            case "dotproduct":
                return dot;
            default:
                return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
            }
        }
    }

    private static JsonArray array(final double[] values) {
        final JsonArrayBuilder array = Json.createArrayBuilder();
        for (final double value : values) {
            array.add(value);
        }
        return array.build();
    }

    private static JsonObject withoutNulls(final JsonObject metadata) {
        if (metadata == null) {
            return null;
        }
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        metadata.forEach((k, v) -> {
            if (v.getValueType() != JsonValue.ValueType.NULL) {
                builder.add(k, v);
            }
        });
        return builder.build();
    }

    /** True when the metadata satisfies every condition of the filter. */
    static boolean matches(final JsonObject metadata, final JsonObject filter) {
        for (final Map.Entry<String, JsonValue> condition : filter.entrySet()) {
            final String key = condition.getKey();
            final boolean ok;
            if ("$and".equals(key)) {
                ok = condition.getValue().asJsonArray().stream().allMatch(f -> matches(metadata, f.asJsonObject()));
            } else if ("$or".equals(key)) {
                ok = condition.getValue().asJsonArray().stream().anyMatch(f -> matches(metadata, f.asJsonObject()));
            } else {
                final JsonValue actual = metadata == null ? null : metadata.get(key);
                ok = condition.getValue() instanceof JsonObject
                        ? condition.getValue().asJsonObject().entrySet().stream().allMatch(op -> check(op.getKey(), actual, op.getValue()))
                        : check("$eq", actual, condition.getValue());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean check(final String operator, final JsonValue actual, final JsonValue operand) {
        switch (operator) {
        case "$eq":
            return equal(actual, operand);
        case "$ne":
            return actual != null && !equal(actual, operand);
        case "$in":
            return operand.asJsonArray().stream().anyMatch(o -> equal(actual, o));
        case "$nin":
            return actual != null && operand.asJsonArray().stream().noneMatch(o -> equal(actual, o));
        case "$exists":
            return (actual != null) == (operand == JsonValue.TRUE);
        case "$gt":
        case "$gte":
        case "$lt":
        case "$lte":
            if (!(actual instanceof JsonNumber) || !(operand instanceof JsonNumber)) {
                return false;
            }
            final int c = Double.compare(((JsonNumber) actual).doubleValue(), ((JsonNumber) operand).doubleValue());
            return "$gt".equals(operator) ? c > 0 : "$gte".equals(operator) ? c >= 0 : "$lt".equals(operator) ? c < 0 : c <= 0;
        default:
            throw new IllegalArgumentException("Unknown filter operator " + operator);
        }
    }

    /** A list value equals an operand when one of its items does; numbers compare by value. */
    private static boolean equal(final JsonValue actual, final JsonValue operand) {
        if (actual instanceof JsonArray) {
            return ((JsonArray) actual).stream().anyMatch(item -> equal(item, operand));
        }
        if (actual instanceof JsonNumber && operand instanceof JsonNumber) {
            return ((JsonNumber) actual).doubleValue() == ((JsonNumber) operand).doubleValue();
        }
        return actual != null && actual.equals(operand);
    }
}
