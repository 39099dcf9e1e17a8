// Stand-in for the Box Content API (api.box.com/2.0 and upload.box.com/api/2.0) and its client-credentials token
// endpoint (/oauth2/token): a folder tree held in memory (root folder "0"); folder info, items (offset paging),
// create, copy (deep for folders) and delete (recursive or not); file info, content download, copy, delete, upload
// (multipart "attributes" + "file") and new versions. Names are unique per folder (409 item_name_in_use). Every
// /2.0 call needs "Authorization: Bearer <token>": the developer token given, or one issued for a registered client.
// API and upload on the same base URL. HTTPS (the SDK's HTTP client refuses cleartext) on 127.0.0.1, port 0.
package servers.box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BoxServer {

    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final Map<String, Item> items = new LinkedHashMap<>();

    private final Set<String> tokens = new HashSet<>();

    private final Map<String, String> clients = new HashMap<>();

    private long nextId = 1000;

    private static final String PASSWORD = "changeit";

    private HttpServer server;

    private Path trustStore;

    public BoxServer(final String developerToken) {
        tokens.add(developerToken);
        items.put("0", new Item("0", true, "All Files", null, null));
    }

    /** Registers an application whose client credentials get tokens from /oauth2/token. */
    public synchronized BoxServer client(final String clientId, final String clientSecret) {
        clients.put(clientId, clientSecret);
        return this;
    }

    /**
     * Starts HTTPS on 127.0.0.1 with a free port and returns the base URL ("https://127.0.0.1:port/"). The certificate
     * (for 127.0.0.1, made with the JDK's keytool) is in {@link #trustStore()}: clients trust it through
     * -Djavax.net.ssl.trustStore=&lt;that file&gt; -Djavax.net.ssl.trustStorePassword=changeit.
     */
    public String start() throws IOException {
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server = https;
        server.createContext("/", this::handle);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The trust store (PKCS12, password "changeit") holding the server's certificate. */
    public String trustStore() {
        return trustStore.toString();
    }

    /** Sets the JVM's default trust store to this server's, for the clients created afterwards. */
    public BoxServer trustedByThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return this;
    }

    private SSLContext sslContext() throws IOException {
        try {
            final Path dir = Files.createTempDirectory("box-server");
            final Path keys = dir.resolve("server.p12");
            final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "box", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            final KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("box", keyStore.getCertificate("box"));
            trustStore = dir.resolve("trust.p12");
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trusted.store(out, PASSWORD.toCharArray());
            }
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (final GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Creates a folder (parent "0": the root) and returns its id. */
    public synchronized String createFolder(final String parentId, final String name) {
        return add(true, name, parentId, null).id;
    }

    /** Creates a file and returns its id. */
    public synchronized String createFile(final String parentId, final String name, final byte[] content) {
        return add(false, name, parentId, content).id;
    }

    /** The id of the item at the path ("a/b/c.txt" from the root), or null. */
    public synchronized String idOf(final String path) {
        Item current = items.get("0");
        for (final String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            current = current == null ? null : child(current.id, name);
        }
        return current == null ? null : current.id;
    }

    /** The content of a file, or null. */
    public synchronized byte[] content(final String id) {
        final Item item = items.get(id);
        return item == null || item.folder ? null : item.content;
    }

    /** Args: developer token (default "dev-token"), then optional client id and secret. Prints the base URL and trust options. */
    public static void main(final String[] args) throws IOException {
        final BoxServer server = new BoxServer(args.length > 0 ? args[0] : "dev-token");
        if (args.length > 2) {
            server.client(args[1], args[2]);
        }
        System.out.println(server.start());
        System.out.println("-Djavax.net.ssl.trustStore=" + server.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    // ---------------------------------------------------------------- requests

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if ("/oauth2/token".equals(path)) {
                token(exchange, form(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring("Bearer ".length()))) {
                    error(exchange, 401, "unauthorized", "The access token is missing or not valid.");
                    return;
                }
            }
            if (!path.startsWith("/2.0/")) {
                error(exchange, 404, "not_found", "No API at " + path);
                return;
            }
            final String[] parts = path.substring("/2.0/".length()).split("/");
            route(exchange, exchange.getRequestMethod(), parts, query, body);
        } catch (final RuntimeException e) {
            error(exchange, 400, "bad_request", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private synchronized void route(final HttpExchange exchange, final String method, final String[] parts,
            final Map<String, String> query, final byte[] body) throws IOException {
        final String kind = parts[0];
        final boolean folder = "folders".equals(kind);
        if (!folder && !"files".equals(kind)) {
            error(exchange, 404, "not_found", "Unknown resource " + kind);
            return;
        }
        if ("POST".equals(method) && parts.length == 1 && folder) {
            final JsonObject request = json(body);
            final Item parent = existing(request.getJsonObject("parent").getString("id"), true);
            respond(exchange, parent == null ? notFound() : create(true, request.getString("name"), parent, null));
            return;
        }
        if ("POST".equals(method) && !folder && parts.length == 2 && "content".equals(parts[1])) {
            upload(exchange, null, body, exchange.getRequestHeaders().getFirst("Content-Type"));
            return;
        }
        final Item item = parts.length > 1 ? existing(parts[1], folder) : null;
        if (item == null) {
            error(exchange, 404, "not_found", "Not Found");
            return;
        }
        final String action = parts.length > 2 ? parts[2] : "";
        // Request headers such as If-Match are not read, so an etag never blocks a delete or an
        // upload here, unlike Box, which answers 412 when If-Match does not match.
        switch (method + " " + action) {
        case "GET ":
            send(exchange, 200, info(item).build());
            break;
        case "GET items":
            items(exchange, item, query);
            break;
        case "GET content":
            // The bytes come straight back with 200; Box answers this call with a 302 redirect to
            // a download URL, or 202 when the file is not ready yet.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, item.content.length == 0 ? -1 : item.content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(item.content);
            }
            break;
        case "POST content":
            upload(exchange, item, body, exchange.getRequestHeaders().getFirst("Content-Type"));
            break;
        case "POST copy":
            copy(exchange, item, json(body));
            break;
        case "DELETE ":
            if ("0".equals(item.id)) {
                error(exchange, 403, "access_denied_insufficient_permissions", "The root folder can't be deleted.");
            } else if (folder && !"true".equals(query.get("recursive")) && child(item.id, null) != null) {
                error(exchange, 400, "folder_not_empty", "The folder is not empty.");
            } else {
                // The item and everything under it are dropped for good; Box moves deleted items
                // to the trash, from which they can be restored.
                remove(item);
                exchange.sendResponseHeaders(204, -1);
            }
            break;
        default:
            error(exchange, 405, "method_not_allowed", method + " " + String.join("/", parts));
        }
    }

    private void token(final HttpExchange exchange, final Map<String, String> form) throws IOException {
        final String token;
        synchronized (this) {
            final String secret = clients.get(form.get("client_id"));
            if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
                send(exchange, 400, Json.createObjectBuilder().add("error", "invalid_client")
                        .add("error_description", "The client credentials are not valid.").build());
                return;
            }
            // Issued tokens stay valid until the server stops, though expires_in says 3600
            // seconds, and box_subject_type and box_subject_id, which Box's client-credentials
            // grant requires, are not read.
            token = UUID.randomUUID().toString();
            tokens.add(token);
        }
        send(exchange, 200, Json.createObjectBuilder().add("access_token", token).add("expires_in", 3600).add("token_type", "bearer")
                .add("restricted_to", Json.createArrayBuilder()).build());
    }

    private void items(final HttpExchange exchange, final Item folder, final Map<String, String> query) throws IOException {
        final List<Item> children = items.values().stream().filter(i -> folder.id.equals(i.parentId)).collect(Collectors.toList());
        // offset and limit are taken as given, with no upper bound on limit (Box allows at most
        // 1000), and sort, direction and fields are ignored, so order always comes back empty.
        final int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        final int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        final JsonArrayBuilder entries = Json.createArrayBuilder();
        children.stream().skip(offset).limit(limit).forEach(i -> entries.add(info(i)));
        send(exchange, 200, Json.createObjectBuilder().add("total_count", children.size()).add("entries", entries).add("offset", offset)
                .add("limit", limit).add("order", Json.createArrayBuilder()).build());
    }

    private void copy(final HttpExchange exchange, final Item source, final JsonObject request) throws IOException {
        final Item parent = existing(request.getJsonObject("parent").getString("id"), true);
        if (parent == null) {
            error(exchange, 404, "not_found", "The destination folder does not exist.");
            return;
        }
        for (Item p = parent; p != null; p = p.parentId == null ? null : items.get(p.parentId)) {
            if (p == source) {
                error(exchange, 400, "bad_request", "A folder can't be copied into itself.");
                return;
            }
        }
        final String name = request.containsKey("name") ? request.getString("name") : source.name;
        final Object copy = create(source.folder, name, parent, source.content);
        if (copy instanceof Item && source.folder) {
            copyChildren(source, (Item) copy);
        }
        respond(exchange, copy);
    }

    private void copyChildren(final Item source, final Item target) {
        for (final Item child : new ArrayList<>(items.values())) {
            if (source.id.equals(child.parentId)) {
                final Item copy = add(child.folder, child.name, target.id, child.content);
                if (child.folder) {
                    copyChildren(child, copy);
                }
            }
        }
    }

    /** A multipart upload: a new file (attributes name and parent.id) or, for an existing file, a new version. */
    private void upload(final HttpExchange exchange, final Item file, final byte[] body, final String contentType) throws IOException {
        final Map<String, byte[]> parts = multipart(body, contentType);
        final byte[] content = parts.get("file");
        if (content == null) {
            error(exchange, 400, "bad_request", "No file part.");
            return;
        }
        final Object result;
        if (file != null) {
            file.content = content;
            file.modified();
            result = file;
        } else {
            final JsonObject attributes = json(parts.getOrDefault("attributes", new byte[0]));
            final Item parent = existing(attributes.getJsonObject("parent").getString("id"), true);
            result = parent == null ? notFound() : create(false, attributes.getString("name"), parent, content);
        }
        if (result instanceof Item) {
            send(exchange, 201, Json.createObjectBuilder().add("total_count", 1)
                    .add("entries", Json.createArrayBuilder().add(info((Item) result))).build());
        } else {
            respond(exchange, result);
        }
    }

    // ---------------------------------------------------------------- tree

    private Item existing(final String id, final boolean folder) {
        final Item item = items.get(id);
        return item != null && item.folder == folder ? item : null;
    }

    /** The child of the folder with the name (any child for a null name), or null. */
    private Item child(final String parentId, final String name) {
        return items.values().stream().filter(i -> parentId.equals(i.parentId) && (name == null || name.equals(i.name))).findFirst()
                .orElse(null);
    }

    /** The new item, or the error to answer (an object array: status, code, message). */
    private Object create(final boolean folder, final String name, final Item parent, final byte[] content) {
        // Names are refused only when blank or holding '/'; Box also refuses '\', '.', '..',
        // trailing spaces and names longer than 255 characters.
        if (name == null || name.isBlank() || name.contains("/")) {
            return new Object[] { 400, "bad_request", "Item name invalid" };
        }
        if (child(parent.id, name) != null) {
            return new Object[] { 409, "item_name_in_use", "Item with the same name already exists" };
        }
        return add(folder, name, parent.id, content);
    }

    private Item add(final boolean folder, final String name, final String parentId, final byte[] content) {
        final Item item = new Item(String.valueOf(nextId++), folder, name, parentId, folder ? null : content.clone());
        items.put(item.id, item);
        return item;
    }

    private void remove(final Item item) {
        new ArrayList<>(items.values()).stream().filter(i -> item.id.equals(i.parentId)).forEach(this::remove);
        items.remove(item.id);
    }

    private static Object[] notFound() {
        return new Object[] { 404, "not_found", "The parent folder does not exist." };
    }

    private long size(final Item item) {
        return item.folder ? items.values().stream().filter(i -> item.id.equals(i.parentId)).mapToLong(this::size).sum()
                : item.content.length;
    }

    private JsonObjectBuilder reference(final Item item) {
        return Json.createObjectBuilder().add("type", "folder").add("id", item.id).add("name", item.name);
    }

    private JsonObjectBuilder info(final Item item) {
        // Only these few fields are returned, and etag is the count of new versions; Box returns
        // many more, such as sha1, created_at and owned_by, and lets the fields parameter choose
        // them.
        final JsonObjectBuilder json = Json.createObjectBuilder().add("type", item.folder ? "folder" : "file").add("id", item.id)
                .add("etag", String.valueOf(item.version)).add("name", item.name).add("size", size(item))
                .add("modified_at", DATE.format(item.modifiedAt));
        final JsonArrayBuilder pathCollection = Json.createArrayBuilder();
        int depth = 0;
        final List<Item> ancestors = new ArrayList<>();
        for (Item p = item.parentId == null ? null : items.get(item.parentId); p != null; p = p.parentId == null ? null : items.get(p.parentId)) {
            ancestors.add(0, p);
        }
        for (final Item ancestor : ancestors) {
            pathCollection.add(reference(ancestor));
            depth++;
        }
        json.add("path_collection", Json.createObjectBuilder().add("total_count", depth).add("entries", pathCollection));
        if (item.parentId != null) {
            json.add("parent", reference(items.get(item.parentId)));
        }
        return json;
    }

    // ---------------------------------------------------------------- HTTP helpers

    private void respond(final HttpExchange exchange, final Object result) throws IOException {
        if (result instanceof Item) {
            send(exchange, 201, info((Item) result).build());
        } else {
            final Object[] failure = (Object[]) result;
            error(exchange, (Integer) failure[0], (String) failure[1], (String) failure[2]);
        }
    }

    private static void error(final HttpExchange exchange, final int status, final String code, final String message) throws IOException {
        send(exchange, status, Json.createObjectBuilder().add("type", "error").add("status", status).add("code", code)
                .add("message", message).add("request_id", UUID.randomUUID().toString()).build());
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject json) throws IOException {
        final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject json(final byte[] body) {
        return Json.createReader(new ByteArrayInputStream(body)).readObject();
    }

    private static Map<String, String> form(final String raw) {
        final Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> multipart(final byte[] body, final String contentType) {
        final Map<String, byte[]> parts = new HashMap<>();
        final int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        final String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        for (final String part : text.split(Pattern.quote(boundary))) {
            final int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            final String headers = part.substring(0, headersEnd);
            final Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static final class Item {

        private final String id;

        private final boolean folder;

        private final String name;

        private final String parentId;

        private byte[] content;

        private int version;

        private OffsetDateTime modifiedAt = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);

        private Item(final String id, final boolean folder, final String name, final String parentId, final byte[] content) {
            this.id = id;
            this.folder = folder;
            this.name = name;
            this.parentId = parentId;
            this.content = content;
        }

        private void modified() {
            version++;
            modifiedAt = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        }
    }
}
