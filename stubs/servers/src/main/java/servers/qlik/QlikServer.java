// Stand-in for the Qlik Cloud REST API of one tenant: temp-contents (binary upload, 201 + Location), data files
// (create from a temp content with a multipart "Json" part, replace, look up by name and connection, delete), the
// personal space's and the spaces' data file connections, spaces, knowledge bases with their data sources (files of
// a connection), indexation (sync, sync-files) and its history. In-memory; every call needs
// "Authorization: Bearer <api key>". Lists are paged (limit, next link). 127.0.0.1, port 0.
package servers.qlik;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * An embedded HTTP server whose synchronized handler serializes every request and the synchronized
 * setup calls over the in-memory maps, dispatching on a key built from the method, the first path
 * segment after /api/v1/ and the segment count, with deeper knowledgebases paths handed to a
 * second dispatcher. Uploaded bytes wait in tempContents until a data file save removes them, so
 * each upload can feed one save at most. Knowledge base data sources are checked against the
 * stored data files of their connection, and each sync pushes a deadline onto that source's
 * history, which reads as progress until the deadline passes and as completed afterwards. Any
 * RuntimeException raised while handling, such as malformed JSON or a missing form part, becomes a
 * 400 reply with an errors array.
 */
public class QlikServer {

    private static final String API = "/api/v1/";

    private final String apiKey;

    private final String userId = "user-" + UUID.randomUUID().toString().substring(0, 8);

    private final String personalConnection = id();

    /** Space id -> {id, name, connectionId}. */
    private final Map<String, JsonObject> spaces = new LinkedHashMap<>();

    private final Map<String, byte[]> tempContents = new HashMap<>();

    private final Map<String, DataFile> dataFiles = new LinkedHashMap<>();

    /** Knowledge base id -> {id, name}; its data sources by id; each data source's indexations, newest first. */
    private final Map<String, JsonObject> knowledgeBases = new LinkedHashMap<>();

    private final Map<String, Map<String, JsonObject>> dataSources = new HashMap<>();

    private final Map<String, List<long[]>> histories = new HashMap<>();

    private int pageSize = 10;

    /** How long an indexation stays "progress". */
    private long indexingMillis;

    private HttpServer server;

    public QlikServer(final String apiKey) {
        this.apiKey = apiKey;
    }

    /** Starts on 127.0.0.1 with a free port and returns the tenant URL ("http://127.0.0.1:port"). */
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

    public synchronized String createSpace(final String name) {
        final String id = id();
        spaces.put(id, Json.createObjectBuilder().add("id", id).add("name", name).add("connectionId", id()).build());
        return id;
    }

    public synchronized String createKnowledgeBase(final String name) {
        final String id = id();
        knowledgeBases.put(id, Json.createObjectBuilder().add("id", id).add("name", name).build());
        dataSources.put(id, new LinkedHashMap<>());
        return id;
    }

    public synchronized void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    public synchronized void setIndexingMillis(final long indexingMillis) {
        this.indexingMillis = indexingMillis;
    }

    /** The content of the data file of that name in the space (null: personal space), null when there is none. */
    public synchronized String dataFile(final String spaceId, final String name) {
        final DataFile file = findFile(connectionOf(spaceId), name);
        return file == null ? null : new String(file.content, StandardCharsets.UTF_8);
    }

    /** The knowledge base as GET returns it. */
    public synchronized JsonObject knowledgeBase(final String id) {
        return describeKnowledgeBase(id);
    }

    /** Args: api key, then spaces and knowledge bases to create as space:name / kb:name. Prints URL and ids. */
    public static void main(final String[] args) throws IOException {
        final QlikServer server = new QlikServer(args.length > 0 ? args[0] : "qlik-key");
        System.out.println(server.start());
        for (int i = 1; i < args.length; i++) {
            final String[] spec = args[i].split(":", 2);
            System.out.println(args[i] + " -> " + ("kb".equals(spec[0]) ? server.createKnowledgeBase(spec[1]) : server.createSpace(spec[1])));
        }
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("Unauthorized"));
                return;
            }
            final String method = exchange.getRequestMethod();
            final String[] path = exchange.getRequestURI().getPath().replaceFirst("^" + API, "").split("/");
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final String route = method + " " + path[0] + "/" + path.length;
            switch (route) {
            case "POST temp-contents/1":
                final String tempId = id();
                tempContents.put(tempId, body);
                exchange.getResponseHeaders().set("Location", API + "temp-contents/" + tempId);
                exchange.sendResponseHeaders(201, -1);
                return;
            case "GET data-files/1":
                final String connection = query.getOrDefault("connectionId", personalConnection);
                page(exchange, query, dataFiles.values().stream().filter(f -> f.connectionId.equals(connection))
                        .filter(f -> !query.containsKey("name") || f.name.equals(query.get("name"))).map(DataFile::json)
                        .collect(Collectors.toList()));
                return;
            case "POST data-files/1":
                saveDataFile(exchange, null, body);
                return;
            case "GET data-files/2":
            case "PUT data-files/2":
            case "DELETE data-files/2":
                final DataFile file = dataFiles.get(path[1]);
                if (file == null) {
                    send(exchange, 404, error("No data file " + path[1]));
                } else if ("GET".equals(method)) {
                    send(exchange, 200, file.json());
                } else if ("PUT".equals(method)) {
                    saveDataFile(exchange, file, body);
                } else {
                    dataFiles.remove(file.id);
                    exchange.sendResponseHeaders(204, -1);
                }
                return;
            case "GET data-files/3":
                send(exchange, 200, Json.createObjectBuilder().add("id", personalConnection).add("type", "DataFiles").build());
                return;
            case "GET data-connections/1":
                final JsonObject space = spaces.get(query.get("spaceId"));
                final JsonArrayBuilder found = Json.createArrayBuilder();
                if (space != null) {
                    found.add(Json.createObjectBuilder().add("id", space.getString("connectionId")).add("spaceId", space.getString("id"))
                            .add("type", "DataFiles"));
                }
                send(exchange, 200, Json.createObjectBuilder().add("data", found).build());
                return;
            case "GET spaces/1":
                page(exchange, query, new ArrayList<>(spaces.values()));
                return;
            case "GET knowledgebases/1":
                page(exchange, query, new ArrayList<>(knowledgeBases.values()));
                return;
            default:
                if ("knowledgebases".equals(path[0]) && path.length > 1) {
                    knowledgeBaseCall(exchange, method, path, body);
                    return;
                }
                send(exchange, 404, error("Not found: " + route));
            }
        } catch (final RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** Creates (file null) or replaces a data file from the "Json" form part {name, tempContentFileId, connectionId}. */
    private void saveDataFile(final HttpExchange exchange, final DataFile existing, final byte[] body) throws IOException {
        final JsonObject spec = Json.createReader(new StringReader(formPart(exchange, body, "Json"))).readObject();
        final byte[] content = tempContents.remove(spec.getString("tempContentFileId", ""));
        final String connection = spec.getString("connectionId", existing == null ? personalConnection : existing.connectionId);
        if (content == null) {
            send(exchange, 400, error("Unknown temp content " + spec.getString("tempContentFileId", "")));
        } else if (!connection.equals(personalConnection) && spaces.values().stream().noneMatch(s -> s.getString("connectionId").equals(connection))) {
            send(exchange, 404, error("Unknown connection " + connection));
        } else {
            final DataFile same = findFile(connection, spec.getString("name"));
            if (same != null && same != existing) {
                send(exchange, 409, error("A data file named " + spec.getString("name") + " already exists"));
                return;
            }
            final DataFile file = existing == null ? new DataFile() : existing;
            if (existing == null) {
                file.id = id();
                dataFiles.put(file.id, file);
            }
            file.name = spec.getString("name");
            file.connectionId = connection;
            file.content = content;
            send(exchange, 201, file.json());
        }
    }

    private void knowledgeBaseCall(final HttpExchange exchange, final String method, final String[] path, final byte[] body)
            throws IOException {
        final Map<String, JsonObject> sources = dataSources.get(path[1]);
        if (sources == null) {
            send(exchange, 404, error("No knowledge base " + path[1]));
            return;
        }
        if (path.length == 2 && "GET".equals(method)) {
            send(exchange, 200, describeKnowledgeBase(path[1]));
            return;
        }
        if (path.length == 3 && "POST".equals(method) && "datasources".equals(path[2])) {
            final JsonObject source = checkedDataSource(Json.createObjectBuilder(read(body)).add("id", id()).build());
            sources.put(source.getString("id"), source);
            send(exchange, 201, source);
            return;
        }
        final JsonObject source = path.length > 3 ? sources.get(path[3]) : null;
        if (source == null) {
            send(exchange, 404, error("Not found: " + String.join("/", path)));
            return;
        }
        final String route = method + " " + String.join("/", java.util.Arrays.copyOfRange(path, 4, path.length));
        final List<long[]> history = histories.computeIfAbsent(source.getString("id"), k -> new ArrayList<>());
        switch (route) {
        case "PUT ":
            final JsonObject updated = checkedDataSource(Json.createObjectBuilder(read(body)).add("id", source.getString("id")).build());
            sources.put(source.getString("id"), updated);
            send(exchange, 200, updated);
            return;
        case "DELETE ":
            sources.remove(source.getString("id"));
            histories.remove(source.getString("id"));
            exchange.sendResponseHeaders(204, -1);
            return;
        case "POST actions/sync-files":
            final List<JsonValue> files = source.getJsonObject("fileConfig").getJsonArray("files");
            for (final JsonString name : read(body).getJsonArray("files").getValuesAs(JsonString.class)) {
                if (!files.contains(name)) {
                    send(exchange, 400, error("The data source holds no file " + name.getString()));
                    return;
                }
            }
            // fall through: both start an indexation
        case "POST actions/sync":
            history.add(0, new long[] { System.currentTimeMillis() + indexingMillis });
            send(exchange, 202, Json.createObjectBuilder().add("status", "accepted").build());
            return;
        case "GET histories":
            if (history.isEmpty()) {
                send(exchange, 404, error("The data source was never indexed"));
                return;
            }
            final JsonArrayBuilder entries = Json.createArrayBuilder();
            history.forEach(h -> entries.add(Json.createObjectBuilder().add("status",
                    System.currentTimeMillis() < h[0] ? "progress" : "completed")));
            send(exchange, 200, Json.createObjectBuilder().add("data", entries).build());
            return;
        default:
            send(exchange, 404, error("Not found: " + route));
        }
    }

    /** A data source of type file whose files all are data files of its (known) connection. */
    private JsonObject checkedDataSource(final JsonObject source) {
        final JsonObject config = source.getJsonObject("fileConfig");
        if (!"file".equals(source.getString("type", "")) || config == null) {
            throw new IllegalArgumentException("Only file data sources with a fileConfig are supported");
        }
        final String connection = config.getString("connectionId", "");
        for (final JsonString name : config.getJsonArray("files").getValuesAs(JsonString.class)) {
            if (findFile(connection, name.getString()) == null) {
                throw new IllegalArgumentException("No data file " + name.getString() + " on connection " + connection);
            }
        }
        return source;
    }

    private JsonObject describeKnowledgeBase(final String id) {
        final JsonArrayBuilder sources = Json.createArrayBuilder();
        dataSources.get(id).values().forEach(sources::add);
        return Json.createObjectBuilder(knowledgeBases.get(id)).add("datasources", sources).build();
    }

    private String connectionOf(final String spaceId) {
        return spaceId == null ? personalConnection : spaces.get(spaceId).getString("connectionId");
    }

    private DataFile findFile(final String connection, final String name) {
        return dataFiles.values().stream().filter(f -> f.connectionId.equals(connection) && f.name.equals(name)).findFirst().orElse(null);
    }

    /** One page of items ("offset" and "limit" parameters) with a links.next.href when more follow. */
    private void page(final HttpExchange exchange, final Map<String, String> query, final List<JsonObject> items) throws IOException {
        final int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        final int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(pageSize)));
        final JsonArrayBuilder data = Json.createArrayBuilder();
        items.stream().skip(offset).limit(limit).forEach(data::add);
        final JsonObjectBuilder links = Json.createObjectBuilder();
        if (offset + limit < items.size()) {
            final String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
            links.add("next", Json.createObjectBuilder().add("href", self + "?offset=" + (offset + limit) + "&limit=" + limit));
        }
        send(exchange, 200, Json.createObjectBuilder().add("data", data).add("links", links).build());
    }

    /** The value of the named part of a multipart/form-data body. */
    private static String formPart(final HttpExchange exchange, final byte[] body, final String name) {
        final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        final String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (final String part : new String(body, StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(boundary))) {
            final int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
                return part.substring(split + 4).replaceFirst("\r\n$", "");
            }
        }
        throw new IllegalArgumentException("No form part " + name);
    }

    private static JsonObject read(final byte[] body) {
        return Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static JsonObject error(final String message) {
        return Json.createObjectBuilder().add("errors", Json.createArrayBuilder().add(Json.createObjectBuilder().add("title", message)))
                .build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private final class DataFile {

        private String id;

        private String name;

        private String connectionId;

        private byte[] content;

        private JsonObject json() {
            return Json.createObjectBuilder().add("id", id).add("name", name).add("ownerId", userId).add("connectionId", connectionId)
                    .add("size", content.length).build();
        }
    }
}
