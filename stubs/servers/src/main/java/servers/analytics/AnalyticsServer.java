// Stand-in for the Google Analytics APIs and Google's OAuth token endpoint, all under one base URL:
//   POST /token                                      service-account JWT grant: verifies the RS256 signature with a key
//                                                    this server issued (newServiceAccountKey), aud, exp; returns a
//                                                    bearer token carrying the JWT's scopes
//   GET  /analytics/v3/management/accountSummaries   Universal Analytics accounts > properties > views (token needed)
//   GET  /analytics/v3/metadata/ga/columns           dimension and metric columns (no token)
//   POST /v4/reports:batchGet                        Reporting API v4: hits of a view filtered by date range, grouped by
//                                                    the requested dimensions, metrics summed, pages by pageSize/pageToken
//   GET  /v1beta/accountSummaries                    Analytics Admin API (GA4): accounts with their properties, paged
// In-memory state seeded with a small demo data set; 127.0.0.1, port 0.
package servers.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class AnalyticsServer {

    private static final String SCOPE = "https://www.googleapis.com/auth/analytics";

    private static final String SCOPE_READONLY = SCOPE + ".readonly";

    private static final List<String> DIMENSIONS = Arrays.asList("ga:date", "ga:country", "ga:deviceCategory");

    private static final List<String> METRICS = Arrays.asList("ga:sessions", "ga:users", "ga:pageviews");

    /** The audience the auth library signs into its assertions (Google's token endpoint), besides this server's own. */
    private static final Set<String> AUDIENCES = Set.of("https://oauth2.googleapis.com/token");

    private static final LocalDate FIRST_DAY = LocalDate.of(2024, 1, 1);

    private final Map<String, Object[]> keys = new ConcurrentHashMap<>(); // key id -> {email, public key}

    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>(); // token -> scopes

    /** Universal Analytics: account name -> property name -> view id -> view name. */
    private final Map<String, Map<String, Map<String, String>>> views = new LinkedHashMap<>();

    /** GA4: account id -> {display name, property id -> property name}. */
    private final Map<String, Object[]> properties = new LinkedHashMap<>();

    /** Hits: view id, yyyyMMdd, country, device, sessions, users, pageviews. */
    private final List<String[]> hits = new ArrayList<>();

    private HttpServer server;

    private String baseUrl;

    public AnalyticsServer() {
        views.put("Demo Shop", new LinkedHashMap<>(Map.of("www.shop.example",
                new LinkedHashMap<>(Map.of("90001", "All Web Site Data", "90002", "Mobile only")))));
        views.put("Blog", new LinkedHashMap<>(Map.of("blog.example", new LinkedHashMap<>(Map.of("90003", "Raw")))));
        addProperty("1001", "Demo Shop", "300001", "Shop web");
        addProperty("1001", "Demo Shop", "300002", "Shop app");
        addProperty("1002", "Blog", "300003", "Blog");
        final String[] countries = { "France", "Germany", "Japan" };
        final String[] devices = { "desktop", "mobile" };
        for (int day = 0; day < 14; day++) {
            for (int c = 0; c < countries.length; c++) {
                for (int d = 0; d < devices.length; d++) {
                    final int sessions = 1 + (day * 3 + c * 5 + d * 7) % 11;
                    for (final String view : new String[] { "90001", "90002" }) {
                        if ("90002".equals(view) && d == 0) {
                            continue;
                        }
                        hits.add(new String[] { view, FIRST_DAY.plusDays(day).toString().replace("-", ""), countries[c], devices[d],
                                String.valueOf(sessions), String.valueOf(Math.max(1, sessions - day % 3)),
                                String.valueOf(sessions * (2 + d)) });
                    }
                }
            }
        }
    }

    /** Adds a GA4 property (and its account when new). */
    public final void addProperty(final String accountId, final String accountName, final String propertyId, final String name) {
        @SuppressWarnings("unchecked")
        final Map<String, String> props = (Map<String, String>) properties
                .computeIfAbsent(accountId, k -> new Object[] { accountName, new LinkedHashMap<String, String>() })[1];
        props.put(propertyId, name);
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port/"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Issues a service-account key (as the IAM console would): the JSON credentials, token_uri on this server. */
    public String newServiceAccountKey(final String email) {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final KeyPair pair = generator.generateKeyPair();
            final String keyId = UUID.randomUUID().toString().replace("-", "");
            keys.put(keyId, new Object[] { email, pair.getPublic() });
            final String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            return Json.createObjectBuilder().add("type", "service_account").add("project_id", "demo")
                    .add("private_key_id", keyId).add("private_key", pem).add("client_email", email)
                    .add("client_id", String.valueOf(Math.abs(email.hashCode()))).add("token_uri", baseUrl + "token").build().toString();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if ("/token".equals(path)) {
                token(exchange);
            } else if ("/analytics/v3/metadata/ga/columns".equals(path)) {
                send(exchange, 200, columns());
            } else if (path.startsWith("/analytics/v3/metadata/")) {
                send(exchange, 400, error(400, "Invalid value for reportType", "INVALID_ARGUMENT"));
            } else if (!authorized(exchange)) {
                send(exchange, 401, error(401, "Request is missing required authentication credential.", "UNAUTHENTICATED"));
            } else if (!scoped(exchange, path.startsWith("/v1beta/") ? SCOPE + ".edit" : SCOPE, SCOPE_READONLY)) {
                send(exchange, 403, error(403, "Request had insufficient authentication scopes.", "PERMISSION_DENIED"));
            } else if ("/analytics/v3/management/accountSummaries".equals(path)) {
                send(exchange, 200, accountSummaries());
            } else if ("/v4/reports:batchGet".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                final boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                batchGet(exchange, Json.createReader(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody())
                        .readObject());
            } else if ("/v1beta/accountSummaries".equals(path)) {
                send(exchange, 200, ga4AccountSummaries(query));
            } else {
                send(exchange, 404, error(404, "Not found: " + path, "NOT_FOUND"));
            }
        } catch (final RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage()), "INVALID_ARGUMENT"));
        }
    }

    private void token(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || form.get("assertion") == null) {
            send(exchange, 400, Json.createObjectBuilder().add("error", "unsupported_grant_type").build());
            return;
        }
        final String[] parts = form.get("assertion").split("\\.");
        final JsonObject header = decode(parts[0]);
        final JsonObject claims = decode(parts[1]);
        final Object[] key = keys.get(header.getString("kid", ""));
        String problem = null;
        try {
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key == null ? null : (PublicKey) key[1]);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                problem = "Invalid JWT Signature.";
            }
        } catch (final Exception e) {
            problem = "Invalid JWT Signature.";
        }
        if (problem == null && !key[0].equals(claims.getString("iss", ""))) {
            problem = "Invalid JWT: issuer does not match the key.";
        } else if (problem == null && !AUDIENCES.contains(claims.getString("aud", "")) && !(baseUrl + "token").equals(claims.getString("aud", ""))) {
            problem = "Invalid JWT: audience is not the token endpoint.";
        } else if (problem == null && claims.getJsonNumber("exp").longValue() < System.currentTimeMillis() / 1000) {
            problem = "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe.";
        }
        if (problem != null) {
            send(exchange, 400, Json.createObjectBuilder().add("error", "invalid_grant").add("error_description", problem).build());
            return;
        }
        final String token = "ya29." + UUID.randomUUID();
        tokens.put(token, Set.of(claims.getString("scope", "").split(" ")));
        send(exchange, 200, Json.createObjectBuilder().add("access_token", token).add("expires_in", 3600)
                .add("token_type", "Bearer").build());
    }

    private boolean authorized(final HttpExchange exchange) {
        return tokens.containsKey(bearer(exchange));
    }

    /** The token carries one of the scopes the API accepts. */
    private boolean scoped(final HttpExchange exchange, final String... accepted) {
        final Set<String> scopes = tokens.get(bearer(exchange));
        return Arrays.stream(accepted).anyMatch(scopes::contains);
    }

    private static String bearer(final HttpExchange exchange) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private JsonObject columns() {
        final JsonArrayBuilder items = Json.createArrayBuilder();
        final String[][] columns = { { "ga:date", "DIMENSION", "PUBLIC", "Date" }, { "ga:country", "DIMENSION", "PUBLIC", "Country" },
                { "ga:deviceCategory", "DIMENSION", "PUBLIC", "Device Category" }, { "ga:visitors", "METRIC", "DEPRECATED", "Visitors" },
                { "ga:sessions", "METRIC", "PUBLIC", "Sessions" }, { "ga:users", "METRIC", "PUBLIC", "Users" },
                { "ga:pageviews", "METRIC", "PUBLIC", "Pageviews" }, { "ga:dimensionXX", "DIMENSION", "PUBLIC", "Custom Dimension XX" },
                { "ga:metricXX", "METRIC", "PUBLIC", "Custom Metric XX" } };
        for (final String[] column : columns) {
            final JsonObjectBuilder attributes = Json.createObjectBuilder().add("type", column[1]).add("status", column[2])
                    .add("uiName", column[3]).add("dataType", "DIMENSION".equals(column[1]) ? "STRING" : "INTEGER");
            if (column[0].endsWith("XX")) {
                attributes.add("minTemplateIndex", "1").add("maxTemplateIndex", "20");
            }
            items.add(Json.createObjectBuilder().add("id", column[0]).add("kind", "analytics#column").add("attributes", attributes));
        }
        return Json.createObjectBuilder().add("kind", "analytics#columns").add("items", items).build();
    }

    private JsonObject accountSummaries() {
        final JsonArrayBuilder items = Json.createArrayBuilder();
        views.forEach((account, webProperties) -> {
            final JsonArrayBuilder props = Json.createArrayBuilder();
            webProperties.forEach((property, profiles) -> {
                final JsonArrayBuilder views = Json.createArrayBuilder();
                new TreeMap<>(profiles).forEach((id, name) -> views.add(Json.createObjectBuilder().add("id", id).add("name", name)));
                props.add(Json.createObjectBuilder().add("name", property).add("profiles", views));
            });
            items.add(Json.createObjectBuilder().add("name", account).add("webProperties", props));
        });
        return Json.createObjectBuilder().add("kind", "analytics#accountSummaries").add("items", items).build();
    }

    private void batchGet(final HttpExchange exchange, final JsonObject body) throws IOException {
        final JsonArrayBuilder reports = Json.createArrayBuilder();
        for (final JsonValue value : body.getJsonArray("reportRequests")) {
            final JsonObject request = (JsonObject) value;
            final String viewId = request.getString("viewId", "");
            if (views.values().stream().noneMatch(p -> p.values().stream().anyMatch(v -> v.containsKey(viewId)))) {
                send(exchange, 403, error(403, "User does not have sufficient permissions for this profile.", "PERMISSION_DENIED"));
                return;
            }
            reports.add(report(viewId, request));
        }
        send(exchange, 200, Json.createObjectBuilder().add("reports", reports).build());
    }

    private JsonObject report(final String viewId, final JsonObject request) {
        final List<String> dimensions = names(request.getJsonArray("dimensions"), "name");
        final List<String> metrics = names(request.getJsonArray("metrics"), "expression");
        for (final String name : dimensions) {
            if (!DIMENSIONS.contains(name)) {
                throw new IllegalArgumentException("Unknown dimension(s): " + name);
            }
        }
        for (final String name : metrics) {
            if (!METRICS.contains(name)) {
                throw new IllegalArgumentException("Unknown metric(s): " + name);
            }
        }
        final JsonArray ranges = request.getJsonArray("dateRanges");
        final JsonObject range = ranges == null || ranges.isEmpty() ? JsonValue.EMPTY_JSON_OBJECT : ranges.getJsonObject(0);
        final String start = day(range.getString("startDate", "7daysAgo"));
        final String end = day(range.getString("endDate", "yesterday"));
        final TreeMap<List<String>, long[]> groups = new TreeMap<>((a, b) -> String.join("\u0000", a).compareTo(String.join("\u0000", b)));
        hits.stream().filter(h -> h[0].equals(viewId) && h[1].compareTo(start) >= 0 && h[1].compareTo(end) <= 0).forEach(h -> {
            final List<String> key = dimensions.stream().map(d -> h[1 + DIMENSIONS.indexOf(d)]).collect(Collectors.toList());
            final long[] sums = groups.computeIfAbsent(key, k -> new long[metrics.size()]);
            for (int m = 0; m < metrics.size(); m++) {
                sums[m] += Long.parseLong(h[4 + METRICS.indexOf(metrics.get(m))]);
            }
        });
        final int offset = request.containsKey("pageToken") ? Integer.parseInt(request.getString("pageToken")) : 0;
        final int size = request.containsKey("pageSize") ? request.getInt("pageSize") : 1000;
        final List<Map.Entry<List<String>, long[]>> all = new ArrayList<>(groups.entrySet());
        final JsonArrayBuilder rows = Json.createArrayBuilder();
        final long[] totals = new long[metrics.size()];
        for (int i = 0; i < all.size(); i++) {
            final long[] sums = all.get(i).getValue();
            for (int m = 0; m < sums.length; m++) {
                totals[m] += sums[m];
            }
            if (i >= offset && i < offset + size) {
                final JsonArrayBuilder dims = Json.createArrayBuilder();
                all.get(i).getKey().forEach(dims::add);
                rows.add(Json.createObjectBuilder().add("dimensions", dims)
                        .add("metrics", Json.createArrayBuilder().add(Json.createObjectBuilder().add("values", values(sums)))));
            }
        }
        final JsonArrayBuilder entries = Json.createArrayBuilder();
        final List<JsonObject> metricSpecs = request.getJsonArray("metrics") == null ? List.of()
                : request.getJsonArray("metrics").getValuesAs(JsonObject.class);
        metricSpecs.forEach(m -> entries.add(Json.createObjectBuilder().add("name", m.getString("alias", m.getString("expression")))
                .add("type", "INTEGER")));
        final JsonArrayBuilder dimensionNames = Json.createArrayBuilder();
        dimensions.forEach(dimensionNames::add);
        final JsonObjectBuilder report = Json.createObjectBuilder()
                .add("columnHeader", Json.createObjectBuilder().add("dimensions", dimensionNames)
                        .add("metricHeader", Json.createObjectBuilder().add("metricHeaderEntries", entries)))
                .add("data", Json.createObjectBuilder().add("rows", rows).add("rowCount", all.size())
                        .add("totals", Json.createArrayBuilder().add(Json.createObjectBuilder().add("values", values(totals)))));
        if (offset + size < all.size()) {
            report.add("nextPageToken", String.valueOf(offset + size));
        }
        return report.build();
    }

    private JsonObject ga4AccountSummaries(final Map<String, String> query) {
        final int size = Math.min(200, Integer.parseInt(query.getOrDefault("pageSize", "50")));
        final int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        final List<String> ids = new ArrayList<>(properties.keySet());
        final JsonArrayBuilder summaries = Json.createArrayBuilder();
        ids.subList(Math.min(offset, ids.size()), Math.min(offset + size, ids.size())).forEach(id -> {
            final Object[] account = properties.get(id);
            final JsonArrayBuilder props = Json.createArrayBuilder();
            @SuppressWarnings("unchecked")
            final Map<String, String> propertyNames = (Map<String, String>) account[1];
            propertyNames.forEach((pid, name) -> props.add(Json.createObjectBuilder().add("property", "properties/" + pid)
                    .add("displayName", name).add("propertyType", "PROPERTY_TYPE_ORDINARY").add("parent", "accounts/" + id)));
            summaries.add(Json.createObjectBuilder().add("name", "accountSummaries/" + id).add("account", "accounts/" + id)
                    .add("displayName", (String) account[0]).add("propertySummaries", props));
        });
        final JsonObjectBuilder response = Json.createObjectBuilder().add("accountSummaries", summaries);
        if (offset + size < ids.size()) {
            response.add("nextPageToken", String.valueOf(offset + size));
        }
        return response.build();
    }

    private static String day(final String value) {
        final LocalDate today = LocalDate.now();
        final LocalDate date = "today".equals(value) ? today : "yesterday".equals(value) ? today.minusDays(1)
                : value.endsWith("daysAgo") ? today.minusDays(Long.parseLong(value.substring(0, value.length() - 7)))
                : LocalDate.parse(value);
        return date.toString().replace("-", "");
    }

    private static JsonArrayBuilder values(final long[] sums) {
        final JsonArrayBuilder values = Json.createArrayBuilder();
        Arrays.stream(sums).forEach(s -> values.add(String.valueOf(s)));
        return values;
    }

    private static List<String> names(final JsonArray array, final String key) {
        return array == null ? List.of() : array.getValuesAs(JsonObject.class).stream().map(o -> o.getString(key)).collect(Collectors.toList());
    }

    private static JsonObject decode(final String part) {
        return Json.createReader(new StringReader(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8))).readObject();
    }

    private static Map<String, String> form(final String raw) {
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

    private static JsonObject error(final int code, final String message, final String status) {
        return Json.createObjectBuilder().add("error", Json.createObjectBuilder().add("code", code).add("message", message)
                .add("status", status).add("errors", Json.createArrayBuilder().add(Json.createObjectBuilder()
                        .add("message", message).add("domain", "global").add("reason", status.toLowerCase())))).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in and writes a service-account key file; args: [key file]. */
    public static void main(final String[] args) throws Exception {
        final AnalyticsServer server = new AnalyticsServer();
        final String url = server.start();
        final Path keyFile = Path.of(args.length > 0 ? args[0] : "analytics-key.json");
        Files.writeString(keyFile, server.newServiceAccountKey("reader@demo.iam.gserviceaccount.com"));
        System.out.println("Analytics stand-in at " + url + " ; service-account key in " + keyFile.toAbsolutePath());
        System.out.println("Point the connectors at it with -Dgoogle.analytics.rootUrl=" + url + " (or GOOGLE_ANALYTICS_ROOT_URL)");
    }
}
