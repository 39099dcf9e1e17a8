// Stand-in for the data preparation cloud backend with its sign-in (IAM) and vault gateway, all on one base URL
// (127.0.0.1, port 0, in-memory state):
// - sign-in: POST /login (form username/password) -> 200 with "Authorization: Bearer <JWT>"; POST /gateway/jwt
//   (Authorization: Bearer <PAT>) -> the JWT as body. JWTs are HS256-signed by the server and carry "exp".
// - vault: POST /v1/auth/jwt/login {"jwt"} (a JWT of this server) -> {auth:{client_token, lease_duration,
//   metadata:{tenant_id}}}; POST /v1/tenants-keyrings/decrypt/<tenant> (X-Vault-Token, {"ciphertext":
//   "vault:v1:<base64(nonce|AES-256-GCM ciphertext)>"}) -> {data:{plaintext:<base64>}}, with the tenant's key.
// - backend (Authorization: Bearer <PAT or JWT>): GET /api/folders, /api/preparations[?path=],
//   /api/preparations/<id>/versions, /transform/preparations/<id>/recipe?versionId=, .../schema?versionId=
//   (HEAD = the preparation's current recipe), /api/v1/identity -> {tenantId},
//   /dq/semanticservice/artifacts/<tenant>/lastVersion -> {version} (token with or without "Bearer ").
// - semantic dictionaries (Authorization: Bearer <PAT>): /dq/semanticservice/dictionaries/<tenant> and the files
//   behind it, as servers.dictionary.DictionaryProducerServer serves them.
package servers.dataprep;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import servers.dictionary.DictionaryProducerServer;

public class DataprepServer {

    private static final String VAULT_PREFIX = "vault:v1:";

    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    private final SecureRandom random = new SecureRandom();

    private final String tenant;

    private final String pat;

    private final Map<String, String> users = new ConcurrentHashMap<>();

    private final byte[] signingKey = new byte[32];

    private final byte[] tenantKey = new byte[32];

    private final Map<String, Long> vaultTokens = new ConcurrentHashMap<>();

    private final Map<String, JsonObject> folders = new LinkedHashMap<>();

    private final Map<String, Preparation> preparations = new LinkedHashMap<>();

    private long tokenLifetimeSeconds = 3600;

    private long dictionaryVersion;

    private final DictionaryProducerServer dictionaries;

    private HttpServer server;

    public DataprepServer(final String tenant, final String pat) {
        this.tenant = tenant;
        this.pat = pat;
        this.dictionaries = new DictionaryProducerServer(pat);
        random.nextBytes(signingKey);
        random.nextBytes(tenantKey);
        folder("root", null, "/", "Home");
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        dictionaries.mount(server, "/dq/semanticservice");
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public DataprepServer user(final String username, final String password) {
        users.put(username, password);
        return this;
    }

    public DataprepServer tokenLifetime(final long seconds) {
        this.tokenLifetimeSeconds = seconds;
        return this;
    }

    public DataprepServer dictionaryVersion(final long version) {
        this.dictionaryVersion = version;
        return this;
    }

    /** Publishes a semantic dictionary jar of the tenant (a categories.txt, see the semantic library stand-in). */
    public DataprepServer dictionary(final long version, final byte[] jar) {
        dictionaries.publish(tenant, version, jar);
        return this;
    }

    public synchronized DataprepServer folder(final String id, final String parentId, final String path, final String name) {
        final JsonObjectBuilder folder = Json.createObjectBuilder().add("id", id).add("path", path).add("name", name);
        if (parentId != null) {
            folder.add("parentId", parentId);
        }
        folders.put(id, folder.build());
        return this;
    }

    /** Adds a preparation whose current (HEAD) recipe and schema are the given ones. */
    public synchronized DataprepServer preparation(final String id, final String name, final String folderId,
            final String owner, final long lastModification, final JsonObject recipe, final JsonObject schema) {
        preparations.put(id, new Preparation(Json.createObjectBuilder().add("id", id).add("name", name).add("folderId", folderId)
                .add("owner", Json.createObjectBuilder().add("displayName", owner)).add("lastModificationDate", lastModification)
                .build(), recipe, schema));
        return this;
    }

    /** Adds a stored version ("yyyy-MM-dd'T'HH:mm:ss.SSS+00:00" creation date) with its own recipe and schema. */
    public synchronized DataprepServer version(final String preparationId, final String versionId, final String name,
            final String author, final String creationDate, final JsonObject recipe, final JsonObject schema) {
        final Preparation preparation = preparations.get(preparationId);
        preparation.versions.put(versionId, new Version(Json.createObjectBuilder().add("id", versionId)
                .add("preparationId", preparationId).add("name", name).add("author", author)
                .add("creationDate", creationDate).build(), recipe, schema));
        return this;
    }

    /** The text encrypted with the tenant's key, as the vault writes it: "vault:v1:" + base64(nonce | ciphertext). */
    public String encrypt(final String plain) {
        try {
            final byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tenantKey, "AES"), new GCMParameterSpec(128, nonce));
            final byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return VAULT_PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(final String text) throws GeneralSecurityException {
        if (!text.startsWith(VAULT_PREFIX)) {
            throw new GeneralSecurityException("not a vault ciphertext");
        }
        final byte[] raw = Base64.getDecoder().decode(text.substring(VAULT_PREFIX.length()));
        if (raw.length < 12 + 16) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tenantKey, "AES"), new GCMParameterSpec(128, raw, 0, 12));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- tokens

    private String newJwt(final String subject) throws GeneralSecurityException {
        final String header = B64URL.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        final String payload = B64URL.encodeToString(Json.createObjectBuilder().add("sub", subject).add("tenant", tenant)
                .add("exp", System.currentTimeMillis() / 1000 + tokenLifetimeSeconds).build().toString()
                .getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    private String sign(final String content) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return B64URL.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** A JWT of this server, signed and not expired. */
    private boolean validJwt(final String jwt) throws GeneralSecurityException {
        final String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return false;
        }
        final JsonObject claims = read(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return claims.getJsonNumber("exp").longValue() > System.currentTimeMillis() / 1000;
    }

    private boolean authorized(final HttpExchange exchange) throws GeneralSecurityException {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = header == null ? null : header.replaceFirst("^Bearer ", "");
        return pat.equals(token) || validJwt(token);
    }

    // ---------------------------------------------------------------- requests

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String[] parts = path.substring(1).split("/");
            if ("POST".equals(exchange.getRequestMethod())) {
                post(exchange, path, parts, body);
                return;
            }
            if (!authorized(exchange)) {
                send(exchange, 401, "{\"message\":\"unauthorized\"}");
                return;
            }
            synchronized (this) {
                if (path.equals("/api/folders")) {
                    final JsonArrayBuilder array = Json.createArrayBuilder();
                    folders.values().forEach(array::add);
                    send(exchange, 200, array.build().toString());
                } else if (path.equals("/api/preparations")) {
                    final JsonArrayBuilder array = Json.createArrayBuilder();
                    preparations.values().stream().map(p -> p.json)
                            .filter(p -> query.get("path") == null || query.get("path").equals(fullPath(p)))
                            .forEach(array::add);
                    send(exchange, 200, array.build().toString());
                } else if (path.equals("/api/v1/identity")) {
                    send(exchange, 200, Json.createObjectBuilder().add("tenantId", tenant).build().toString());
                } else if (path.equals("/dq/semanticservice/artifacts/" + tenant + "/lastVersion")) {
                    send(exchange, 200, Json.createObjectBuilder().add("version", dictionaryVersion).build().toString());
                } else if (parts.length == 4 && path.startsWith("/api/preparations/") && parts[3].equals("versions")) {
                    final Preparation preparation = preparations.get(parts[2]);
                    final JsonArrayBuilder array = Json.createArrayBuilder();
                    if (preparation != null) {
                        preparation.versions.values().forEach(v -> array.add(v.json));
                    }
                    send(exchange, preparation == null ? 404 : 200, array.build().toString());
                } else if (parts.length == 4 && path.startsWith("/transform/preparations/")
                        && (parts[3].equals("recipe") || parts[3].equals("schema"))) {
                    final Preparation preparation = preparations.get(parts[2]);
                    final String versionId = query.getOrDefault("versionId", "HEAD");
                    final Version version = preparation == null ? null
                            : "HEAD".equals(versionId) ? preparation.head : preparation.versions.get(versionId);
                    if (version == null) {
                        send(exchange, 404, "{\"message\":\"no preparation " + parts[2] + " in version " + versionId + "\"}");
                    } else {
                        send(exchange, 200, (parts[3].equals("recipe") ? version.recipe : version.schema).toString());
                    }
                } else {
                    send(exchange, 404, "{\"message\":\"unknown path " + path + "\"}");
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            send(exchange, 400, "{\"message\":\"" + e + "\"}");
        }
    }

    private void post(final HttpExchange exchange, final String path, final String[] parts, final String body)
            throws IOException, GeneralSecurityException {
        if (path.equals("/login")) {
            final Map<String, String> form = query(body);
            if (form.get("password") == null || !form.get("password").equals(users.get(form.get("username")))) {
                send(exchange, 401, "{\"message\":\"bad credentials\"}");
                return;
            }
            exchange.getResponseHeaders().add("Authorization", "Bearer " + newJwt(form.get("username")));
            send(exchange, 200, "");
        } else if (path.equals("/gateway/jwt")) {
            if (!("Bearer " + pat).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"message\":\"unknown personal access token\"}");
                return;
            }
            send(exchange, 200, newJwt("pat"));
        } else if (path.equals("/v1/auth/jwt/login")) {
            // Vault's own JWT login also needs a role, either named in the request or set as the
            // mount's default role; this stub reads only the jwt field and accepts any unexpired
            // token that its own HS256 key signed.
            if (!validJwt(read(body).getString("jwt", null))) {
                send(exchange, 403, "{\"errors\":[\"invalid jwt\"]}");
                return;
            }
            final String clientToken = "s." + UUID.randomUUID();
            vaultTokens.put(clientToken, System.currentTimeMillis() / 1000 + tokenLifetimeSeconds);
            send(exchange, 200, Json.createObjectBuilder().add("auth", Json.createObjectBuilder().add("client_token", clientToken)
                    .add("lease_duration", tokenLifetimeSeconds)
                    .add("metadata", Json.createObjectBuilder().add("tenant_id", tenant))).build().toString());
        } else if (parts.length == 4 && path.startsWith("/v1/tenants-keyrings/decrypt/")) {
            final Long expiry = vaultTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")));
            if (expiry == null || expiry <= System.currentTimeMillis() / 1000 || !tenant.equals(parts[3])) {
                send(exchange, 403, "{\"errors\":[\"permission denied\"]}");
                return;
            }
            // Only the ciphertext field is read; Vault's transit decrypt also takes fields such as
            // context and batch_input, which this stub ignores.
            final String plain = decrypt(read(body).getString("ciphertext"));
            send(exchange, 200, Json.createObjectBuilder().add("data", Json.createObjectBuilder()
                    .add("plaintext", Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)))).build().toString());
        } else {
            send(exchange, 404, "{\"message\":\"unknown path " + path + "\"}");
        }
    }

    private String fullPath(final JsonObject preparation) {
        final JsonObject folder = folders.get(preparation.getString("folderId"));
        final String folderPath = folder == null ? "/" : folder.getString("path");
        return (folderPath.endsWith("/") ? folderPath : folderPath + "/") + preparation.getString("name");
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject read(final String json) {
        return Json.createReader(new StringReader(json)).readObject();
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Version {

        private final JsonObject json;

        private final JsonObject recipe;

        private final JsonObject schema;

        Version(final JsonObject json, final JsonObject recipe, final JsonObject schema) {
            this.json = json;
            this.recipe = recipe;
            this.schema = schema;
        }
    }

    private static final class Preparation {

        private final JsonObject json;

        private final Version head;

        private final Map<String, Version> versions = new LinkedHashMap<>();

        Preparation(final JsonObject json, final JsonObject recipe, final JsonObject schema) {
            this.json = json;
            this.head = new Version(json, recipe, schema);
        }
    }

    /**
     * Args: tenant, PAT, user, password, the OData service root of the lookup version's join. Serves the demo preparations
     * of {@link DataprepDemo}; prints the base URL.
     */
    public static void main(final String[] args) throws IOException {
        final DataprepServer server = new DataprepServer(args.length > 0 ? args[0] : "tenant-1", args.length > 1 ? args[1] : "pat-1")
                .user(args.length > 2 ? args[2] : "alice", args.length > 3 ? args[3] : "secret");
        DataprepDemo.publish(server, args.length > 4 ? args[4] : "");
        System.out.println(server.start());
    }
}
