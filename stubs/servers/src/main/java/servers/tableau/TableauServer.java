// Stand-in for the Tableau Server REST API (JSON, /api/<version>/...): sign-in with user/password or personal access
// token (auth/signin, auth/signout, X-Tableau-Auth token), projects and data sources of a site listed page by page,
// data source publishing from a multipart/mixed body (new, overwrite, append: the rows of the uploaded .hyper file
// are added to the stored one through the Hyper engine stand-in), chunked file uploads (fileUploads), and download
// of a data source as a zip holding its .hyper extract. State in memory; 127.0.0.1, port 0.
package servers.tableau;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.CreateMode;
import com.vallalor.hyperapi.HyperException;
import com.vallalor.hyperapi.HyperProcess;
import com.vallalor.hyperapi.Inserter;
import com.vallalor.hyperapi.Result;
import com.vallalor.hyperapi.SchemaName;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TableName;
import com.vallalor.hyperapi.Telemetry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Each request is handled by handle: it reads the whole body, runs route while holding the
 * server's lock, turns HyperException and RuntimeException into 400 error bodies, and then writes
 * the {status, body[, Content-Disposition]} array that route returns as the HTTP response.
 */
public class TableauServer {

    private static final Pattern ROUTE = Pattern.compile("/api/[0-9.]+/(auth/signin|auth/signout|sites/([^/]+)/(projects|datasources|fileUploads)(?:/([^/]+))?(/content)?)");

    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<String, Site> sites = new LinkedHashMap<>(); // by content URL

    private final Map<String, Site> sessions = new HashMap<>(); // token -> site

    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();

    private HttpServer server;

    private Path engine;

    /** Starts on 127.0.0.1 with a free port and returns the server URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1 with the given port (0: a free one) and returns the server URL. */
    public String start(final int port) throws IOException {
        // the folder the Hyper engine stand-in is started from (it looks for its executable file there)
        engine = Files.createTempDirectory("tableau-server-hyper");
        for (final String name : new String[] { "hyperd", "hyperd.exe" }) {
            Files.writeString(engine.resolve(name), "engine of the Tableau server stand-in");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() throws IOException {
        if (server != null) {
            server.stop(0);
            for (final String name : new String[] { "hyperd", "hyperd.exe", "" }) {
                Files.deleteIfExists(engine.resolve(name));
            }
        }
    }

    /** Adds a user who signs in with name and password to the site (content URL, "" = default site). */
    public synchronized TableauServer addUser(final String site, final String name, final String password) {
        site(site).passwords.put(name, password);
        return this;
    }

    /** Adds a personal access token (name and secret) of the site. */
    public synchronized TableauServer addToken(final String site, final String name, final String secret) {
        site(site).tokens.put(name, secret);
        return this;
    }

    /** Adds a project (parentId null: top level) and returns its id. */
    public synchronized String addProject(final String site, final String name, final String parentId) {
        final String id = UUID.randomUUID().toString();
        site(site).projects.put(id, new String[] { name, parentId });
        return id;
    }

    /** Args: [port]. Starts with the user "user"/"password", the token "token"/"secret" and the projects "Default" and "Sales/2024". */
    public static void main(final String[] args) throws IOException {
        final TableauServer server = new TableauServer();
        server.addUser("", "user", "password").addToken("", "token", "secret");
        server.addProject("", "Default", null);
        server.addProject("", "2024", server.addProject("", "Sales", null));
        System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private Site site(final String contentUrl) {
        return sites.computeIfAbsent(contentUrl == null ? "" : contentUrl, k -> new Site(k));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            Object[] answer;
            try {
                synchronized (this) {
                    answer = route(exchange, body);
                }
            } catch (final HyperException e) {
                answer = error(400, "400000", "Bad Request", e.getMessage());
            } catch (final RuntimeException e) {
                answer = error(400, "400000", "Bad Request", String.valueOf(e));
            }
            final int status = (int) answer[0];
            final byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1]
                    : answer[1] == null ? new byte[0] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
            // Replies are always JSON, and no request header changes that. Tableau Server's REST
            // API answers in XML unless the request's Accept header asks for JSON.
            exchange.getResponseHeaders().add("Content-Type", answer[1] instanceof byte[] ? "application/octet-stream" : "application/json");
            if (answer.length > 2) {
                exchange.getResponseHeaders().add("Content-Disposition", (String) answer[2]);
            }
            exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
            if (status != 204) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    /** {status, body (JsonObject | byte[] | null)[, Content-Disposition]}. */
    private Object[] route(final HttpExchange exchange, final byte[] body) throws IOException {
        final Matcher m = ROUTE.matcher(exchange.getRequestURI().getPath());
        final String method = exchange.getRequestMethod();
        if (!m.matches()) {
            return error(404, "404000", "Not Found", "Unknown resource " + exchange.getRequestURI().getPath());
        }
        if ("auth/signin".equals(m.group(1)) && "POST".equals(method)) {
            return signIn(Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject());
        }
        // A session token stays valid until it is signed out or the stub stops. Tableau Server
        // ends sessions after a period of inactivity.
        final Site site = sessions.get(exchange.getRequestHeaders().getFirst("X-Tableau-Auth"));
        if (site == null) {
            return error(401, "401002", "Unauthorized Access", "Invalid authentication credentials were provided.");
        }
        if ("auth/signout".equals(m.group(1))) {
            sessions.remove(exchange.getRequestHeaders().getFirst("X-Tableau-Auth"));
            return new Object[] { 204, null };
        }
        if (!site.id.equals(m.group(2))) {
            return error(403, "403000", "Forbidden", "The token is not valid for the site " + m.group(2));
        }
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final String resource = m.group(3);
        final String id = m.group(4);
        if ("projects".equals(resource) && id == null && "GET".equals(method)) {
            final List<JsonObject> all = new ArrayList<>();
            site.projects.forEach((pid, p) -> all.add(project(pid, p)));
            return page(query, all, "projects", "project");
        }
        if ("datasources".equals(resource) && id == null && "GET".equals(method)) {
            final List<JsonObject> all = new ArrayList<>();
            site.datasources.values().forEach(ds -> all.add(ds.json(site)));
            return page(query, all, "datasources", "datasource");
        }
        if ("datasources".equals(resource) && id != null && m.group(5) != null && "GET".equals(method)) {
            return download(site.datasources.get(id));
        }
        if ("datasources".equals(resource) && id == null && "POST".equals(method)) {
            return publish(site, query, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if ("fileUploads".equals(resource) && id == null && "POST".equals(method)) {
            final String uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, new ByteArrayOutputStream());
            return new Object[] { 201, upload(uploadId) };
        }
        if ("fileUploads".equals(resource) && id != null && "PUT".equals(method)) {
            if (!uploads.containsKey(id)) {
                return error(404, "404003", "Upload Session Not Found", "No upload session " + id);
            }
            final Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body, null);
            if (!parts.containsKey("tableau_file")) {
                return error(400, "400000", "Bad Request", "The tableau_file part is missing");
            }
            uploads.get(id).write(parts.get("tableau_file"));
            return new Object[] { 200, upload(id) };
        }
        return error(405, "405000", "Method Not Allowed", method + " " + exchange.getRequestURI().getPath());
    }

    private Object[] signIn(final JsonObject request) {
        final JsonObject credentials = request.getJsonObject("credentials");
        final JsonObject siteRef = credentials == null ? null : credentials.getJsonObject("site");
        final Site site = sites.get(siteRef == null ? "" : siteRef.getString("contentUrl", ""));
        final boolean ok = site != null && credentials != null
                && (credentials.containsKey("name")
                        ? credentials.getString("password", "\0").equals(site.passwords.get(credentials.getString("name")))
                        : credentials.getString("personalAccessTokenSecret", "\0")
                                .equals(site.tokens.get(credentials.getString("personalAccessTokenName", ""))));
        if (!ok) {
            return error(401, "401001", "Signin Error", "Error signing in to Tableau Server");
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, site);
        // The user id is derived from the session token, so it changes with every sign-in. Tableau
        // Server gives a user the same id every time that user signs in.
        return new Object[] { 200, Json.createObjectBuilder().add("credentials", Json.createObjectBuilder()
                .add("site", Json.createObjectBuilder().add("id", site.id).add("contentUrl", site.contentUrl))
                .add("user", Json.createObjectBuilder().add("id", UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString()))
                .add("token", token)).build() };
    }

    private Object[] publish(final Site site, final Map<String, String> query, final String contentType, final byte[] body)
            throws IOException {
        final boolean overwrite = Boolean.parseBoolean(query.get("overwrite"));
        final boolean append = Boolean.parseBoolean(query.get("append"));
        final String[] fileName = new String[1];
        final Map<String, byte[]> parts = parts(contentType, body, fileName);
        final String payload = new String(parts.getOrDefault("request_payload", new byte[0]), StandardCharsets.UTF_8);
        final JsonObject request = payload.isBlank() ? JsonValue.EMPTY_JSON_OBJECT
                : Json.createReader(new StringReader(payload)).readObject().getJsonObject("datasource");
        final String name = request.getString("name", "");
        final JsonObject projectRef = request.getJsonObject("project");
        final String projectId = projectRef == null ? null : projectRef.getString("id", null);
        byte[] content = parts.get("tableau_datasource");
        String type = fileName[0] == null ? null : fileName[0].substring(fileName[0].lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (query.containsKey("uploadSessionId")) {
            final ByteArrayOutputStream upload = uploads.remove(query.get("uploadSessionId"));
            if (upload == null) {
                return error(404, "404003", "Upload Session Not Found", "No upload session " + query.get("uploadSessionId"));
            }
            content = upload.toByteArray();
            type = query.get("datasourceType");
        }
        if (name.isEmpty() || content == null) {
            return error(400, "400000", "Bad Request", "The data source name and its file are required");
        }
        // Only .hyper content is accepted here. Tableau Server also publishes other data source
        // files, such as .tds and .tdsx.
        if (!"hyper".equals(type)) {
            return error(400, "400008", "Bad Request", "Only .hyper files can be published to this server, not " + type);
        }
        if (overwrite && append) {
            return error(400, "400000", "Bad Request", "overwrite and append can't both be true");
        }
        if (projectId == null || !site.projects.containsKey(projectId)) {
            return error(404, "404005", "Project Not Found", "No project " + projectId);
        }
        DataSource existing = site.datasources.values().stream()
                .filter(ds -> ds.projectId.equals(projectId) && ds.name.equals(name)).findFirst().orElse(null);
        if (existing == null && append) {
            return error(404, "404004", "Datasource Not Found", "No data source " + name + " to append to");
        }
        if (existing != null && !overwrite && !append) {
            return error(409, "409004", "Resource Conflict", "A data source " + name + " already exists in the project");
        }
        if (existing == null) {
            existing = new DataSource(UUID.randomUUID().toString(), name, projectId);
            site.datasources.put(existing.id, existing);
        }
        existing.content = append ? merge(existing.content, content) : content;
        return new Object[] { 201, Json.createObjectBuilder().add("datasource", existing.json(site)).build() };
    }

    /** The stored extract with the rows of every table of the added one appended (tables created when missing). */
    private byte[] merge(final byte[] stored, final byte[] added) throws IOException {
        final Path target = Files.createTempFile(engine, "stored", ".hyper");
        final Path source = Files.createTempFile(engine, "added", ".hyper");
        try {
            Files.write(target, stored);
            Files.write(source, added);
            try (HyperProcess process = new HyperProcess(engine, Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "tableau-server", Map.of());
                    Connection to = new Connection(process.getEndpoint(), target.toString(), CreateMode.NONE);
                    Connection from = new Connection(process.getEndpoint(), source.toString(), CreateMode.NONE)) {
                for (final SchemaName schema : from.getCatalog().getSchemaNames()) {
                    to.getCatalog().createSchemaIfNotExists(schema);
                    for (final TableName table : from.getCatalog().getTableNames(schema)) {
                        final TableDefinition definition = from.getCatalog().getTableDefinition(table);
                        to.getCatalog().createTableIfNotExists(definition);
                        try (Result rows = from.executeQuery("SELECT * FROM " + table); Inserter inserter = new Inserter(to, definition)) {
                            while (rows.nextRow()) {
                                for (int i = 0; i < definition.getColumns().size(); i++) {
                                    copy(rows, i, inserter);
                                }
                                inserter.endRow();
                            }
                            inserter.execute();
                        }
                    }
                }
            }
            return Files.readAllBytes(target);
        } finally {
            Files.deleteIfExists(target);
            Files.deleteIfExists(source);
        }
    }

    private static void copy(final Result rows, final int i, final Inserter to) {
        if (rows.isNull(i)) {
            to.addNull();
            return;
        }
        switch (rows.getSchema().getColumn(i).getTypeTag()) {
        case INT:
        case OID:
            to.add(rows.getInt(i));
            break;
        case SMALL_INT:
            to.add((short) rows.getInt(i));
            break;
        case BIG_INT:
            to.add(rows.getLong(i));
            break;
        case DOUBLE:
            to.add(rows.getDouble(i));
            break;
        case BOOL:
            to.add(rows.getBool(i));
            break;
        case NUMERIC:
            to.add(rows.getBigDecimal(i));
            break;
        case BYTES:
        case GEOGRAPHY:
            to.add(rows.getByteArray(i));
            break;
        case DATE:
            to.add(rows.getLocalDate(i));
            break;
        case TIME:
            to.add(rows.getLocalTime(i));
            break;
        case TIMESTAMP:
            to.add(rows.getLocalDateTime(i));
            break;
        case TIMESTAMP_TZ:
            to.add(rows.getZonedDateTime(i));
            break;
        default:
            to.add(rows.getString(i));
        }
    }

    private static Object[] download(final DataSource ds) throws IOException {
        if (ds == null) {
            return error(404, "404004", "Datasource Not Found", "No such data source");
        }
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The zip holds only the extract. A .tdsx downloaded from Tableau Server also contains
            // the .tds file that describes the data source.
            out.putNextEntry(new ZipEntry("Data/Extracts/" + ds.name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".hyper"));
            out.write(ds.content);
            out.closeEntry();
        }
        return new Object[] { 200, zip.toByteArray(),
                "name=\"tableau_datasource\"; filename=\"" + ds.name.replaceAll("[\"/;=]", "_") + ".tdsx\"" };
    }

    private static Object[] page(final Map<String, String> query, final List<JsonObject> all, final String list, final String item) {
        final int size = Math.max(1, Integer.parseInt(query.getOrDefault("pageSize", "100")));
        final int number = Math.max(1, Integer.parseInt(query.getOrDefault("pageNumber", "1")));
        final JsonArrayBuilder items = Json.createArrayBuilder();
        all.stream().skip((long) (number - 1) * size).limit(size).forEach(items::add);
        return new Object[] { 200, Json.createObjectBuilder()
                .add("pagination", Json.createObjectBuilder().add("pageNumber", number).add("pageSize", size).add("totalAvailable", all.size()))
                .add(list, Json.createObjectBuilder().add(item, items)).build() };
    }

    private JsonObject upload(final String id) {
        return Json.createObjectBuilder().add("fileUpload", Json.createObjectBuilder().add("uploadSessionId", id)
                .add("fileSize", uploads.get(id).size() / (1024 * 1024))).build();
    }

    private static JsonObject project(final String id, final String[] project) {
        final JsonObjectBuilder json = Json.createObjectBuilder().add("id", id).add("name", project[0]);
        if (project[1] != null) {
            json.add("parentProjectId", project[1]);
        }
        return json.build();
    }

    private static Object[] error(final int status, final String code, final String summary, final String detail) {
        return new Object[] { status, Json.createObjectBuilder()
                .add("error", Json.createObjectBuilder().add("code", code).add("summary", summary).add("detail", detail)).build() };
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The parts of a multipart body by name; the file name of the last part that has one goes into fileName[0]. */
    private static Map<String, byte[]> parts(final String contentType, final byte[] body, final String[] fileName) {
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/") || !boundary.find()) {
            throw new IllegalArgumentException("A multipart body is expected, not " + contentType);
        }
        final byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') {
                break; // closing delimiter
            }
            from += 2; // CRLF after the delimiter
            final int next = indexOf(body, delimiter, from);
            if (next < 0) {
                throw new IllegalArgumentException("The multipart body has no closing delimiter");
            }
            final int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            final byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            final int split = indexOf(body, headerEnd, from);
            if (split < 0 || split > end) {
                throw new IllegalArgumentException("A part has no header");
            }
            final String headers = new String(body, from, split - from, StandardCharsets.UTF_8);
            final Map<String, String> params = new HashMap<>();
            final Matcher param = PARAM.matcher(headers);
            while (param.find()) {
                params.put(param.group(1).toLowerCase(Locale.ROOT), param.group(2));
            }
            if (params.containsKey("name")) {
                final int content = split + headerEnd.length;
                parts.put(params.get("name"), java.util.Arrays.copyOfRange(body, content, Math.max(content, end)));
                if (fileName != null && params.containsKey("filename")) {
                    fileName[0] = params.get("filename");
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final class Site {

        private final String id = UUID.randomUUID().toString();

        private final String contentUrl;

        private final Map<String, String> passwords = new HashMap<>();

        private final Map<String, String> tokens = new HashMap<>();

        private final Map<String, String[]> projects = new LinkedHashMap<>(); // id -> {name, parentId}

        private final Map<String, DataSource> datasources = new LinkedHashMap<>();

        private Site(final String contentUrl) {
            this.contentUrl = contentUrl;
        }
    }

    private static final class DataSource {

        private final String id;

        private final String name;

        private final String projectId;

        private byte[] content;

        private DataSource(final String id, final String name, final String projectId) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
        }

        private JsonObject json(final Site site) {
            return Json.createObjectBuilder().add("id", id).add("name", name).add("type", "hyper").add("size", content.length)
                    .add("project", Json.createObjectBuilder().add("id", projectId).add("name", site.projects.get(projectId)[0])).build();
        }
    }
}
