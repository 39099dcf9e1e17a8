// A stand-in for an SAP Gateway (NetWeaver) on 127.0.0.1 (port 0): Basic authentication, the CSRF handshake
// ("x-csrf-token: Fetch" on a GET answers a token and session cookies; POST/PUT/PATCH/MERGE/DELETE need both back),
// the V4 catalog (ServiceGroups with $expand/$filter), the V2 catalog (ServiceCollection with $filter), an OData V4
// service (the Olingo service of ODataServer, entity set "Products") and an OData V2 service written here: entity set
// "SalesOrders" (OrderId String key, CustomerName String, GrossAmount Decimal, Quantity Int32, Delivered Boolean,
// CreatedAt DateTimeOffset) held in memory, answering $metadata, JSON ({"d":...}) or Atom, $filter, $orderby, $skip,
// $top, $select, $inlinecount, reads by key, creates, updates (PUT replaces, PATCH/MERGE merge) and deletes.
package servers.odata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Serves every path from one JDK HttpServer context. handle first checks the Basic credentials. On
 * a fetching GET it issues a CSRF token and stores it in sessions under a new session id. Any
 * other request that is not GET or HEAD must send the token stored for its session cookie. handle
 * then routes by path to the two catalogs, to the embedded ODataServer or to v2, which works on
 * the orders list under this object's lock. An IllegalArgumentException raised while answering,
 * including a malformed number, becomes a 400 error body.
 */
public class SapGatewayServer {

    public static final String V4_CATALOG_PATH = "/sap/opu/odata4/IWFND/config/default/iwfnd/catalog/0002";

    public static final String V2_CATALOG_PATH = "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2";

    /** The V4 service (entity set "Products"), as the V4 catalog gives it (without its query string). */
    public static final String V4_SERVICE_PATH = "/sap/opu/odata4/sap/zdemo_products/srvd_a2x/sap/zdemo_products/0001/";

    public static final String V2_SERVICE_PATH = "/sap/opu/odata/sap/ZDEMO_SRV";

    private static final String SESSION_COOKIE = "SAP_SESSIONID_DEMO_100";

    private static final String NAMESPACE = "ZDEMO_SRV";

    /** The V2 entity type: property -> EDM type; the first is the key. */
    private static final Map<String, String> ORDER_TYPE = new LinkedHashMap<>();
    static {
        ORDER_TYPE.put("OrderId", "Edm.String");
        ORDER_TYPE.put("CustomerName", "Edm.String");
        ORDER_TYPE.put("GrossAmount", "Edm.Decimal");
        ORDER_TYPE.put("Quantity", "Edm.Int32");
        ORDER_TYPE.put("Delivered", "Edm.Boolean");
        ORDER_TYPE.put("CreatedAt", "Edm.DateTimeOffset");
    }

    private final String authorization;

    private final ODataServer v4 = new ODataServer(100);

    private final List<Map<String, Object>> orders = new ArrayList<>();

    /** Session id -> CSRF token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private HttpServer server;

    /** A gateway accepting user/password, with the given number of sales orders (ids 0500000001...). */
    public SapGatewayServer(final String user, final String password, final int salesOrders) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
        final String[] customers = { "Acme", "Globex", "Initech", "Umbrella" };
        for (int i = 1; i <= salesOrders; i++) {
            final Map<String, Object> order = new LinkedHashMap<>();
            order.put("OrderId", String.format("05%08d", i));
            order.put("CustomerName", customers[i % customers.length]);
            order.put("GrossAmount", BigDecimal.valueOf(i * 125L, 2));
            order.put("Quantity", i % 7 + 1);
            order.put("Delivered", i % 2 == 0);
            order.put("CreatedAt", Instant.parse("2024-01-01T00:00:00Z").plusSeconds(3600L * i));
            orders.add(order);
        }
    }

    /** Starts on 127.0.0.1 with a free port and returns the root URL ("http://127.0.0.1:port"). */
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

    /** The sales orders (copies). */
    public synchronized List<Map<String, Object>> salesOrders() {
        return orders.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    /** The V4 service's entities of a set (see ODataServer#rows). */
    public List<Map<String, Object>> v4Rows(final String entitySet) {
        return v4.rows(entitySet);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        final String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SAP Gateway stand-in\"");
            send(exchange, 401, "text/plain", "Logon failed");
            return;
        }
        if ("fetch".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-csrf-token")) && "GET".equals(method)) {
            final String session = UUID.randomUUID().toString();
            final String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, token);
            exchange.getResponseHeaders().add("x-csrf-token", token);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "sap-usercontext=sap-client=100; path=/");
        } else if (!"GET".equals(method) && !"HEAD".equals(method) && !csrfValid(exchange)) {
            exchange.getResponseHeaders().add("x-csrf-token", "Required");
            send(exchange, 403, "text/plain", "CSRF token validation failed");
            return;
        }
        try {
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String v4Path = V4_SERVICE_PATH.substring(0, V4_SERVICE_PATH.length() - 1);
            if (path.equals(V4_CATALOG_PATH + "/ServiceGroups")) {
                send(exchange, 200, "application/json", v4Catalog(query).toString());
            } else if (path.equals(V2_CATALOG_PATH + "/ServiceCollection")) {
                send(exchange, 200, "application/json", v2Catalog(exchange, query).toString());
            } else if (path.startsWith(v4Path + "/") || path.equals(v4Path)) {
                v4.handle(exchange, v4Path, path.substring(v4Path.length()));
            } else if (path.startsWith(V2_SERVICE_PATH + "/")) {
                v2(exchange, method, path.substring(V2_SERVICE_PATH.length() + 1), query);
            } else {
                send(exchange, 404, "text/plain", "No service at " + path);
            }
        } catch (final IllegalArgumentException e) {
            send(exchange, 400, "application/json", error(e.getMessage()));
        }
    }

    private boolean csrfValid(final HttpExchange exchange) {
        final String token = exchange.getRequestHeaders().getFirst("x-csrf-token");
        final String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of()));
        for (final String cookie : cookies.split(";")) {
            final String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && token != null && token.equals(sessions.get(pair[1]))) {
                return true;
            }
        }
        return false;
    }

    /** The V4 catalog's service groups: the demo group (with the V4 service) and an empty HR group. */
    private JsonObject v4Catalog(final Map<String, String> query) {
        final String expand = query.getOrDefault("$expand", "");
        final Function<Map<String, Object>, Boolean> filter = query.containsKey("$filter") ? V2Filter.parse(query.get("$filter")) : row -> true;
        final JsonArrayBuilder groups = Json.createArrayBuilder();
        for (final String[] group : new String[][] { { "ZDEMO_GRP", "Demo products" }, { "ZHR_GRP", "HR" } }) {
            if (!filter.apply(Map.of("GroupId", group[0], "Description", group[1]))) {
                continue;
            }
            final JsonObjectBuilder json = Json.createObjectBuilder().add("GroupId", group[0]).add("Description", group[1]);
            // Only substring checks are made on $expand, so nested options inside an expansion,
            // such as a $select, are ignored, whereas an OData V4 service applies them.
            if (expand.contains("DefaultSystem")) {
                final JsonObjectBuilder system = Json.createObjectBuilder().add("SystemAlias", "LOCAL");
                if (expand.contains("Services")) {
                    final JsonArrayBuilder services = Json.createArrayBuilder();
                    if ("ZDEMO_GRP".equals(group[0])) {
                        services.add(Json.createObjectBuilder().add("ServiceId", "ZDEMO_PRODUCTS").add("ServiceVersion", "0001")
                                .add("Description", "Products").add("ServiceUrl", V4_SERVICE_PATH + "?sap-client=100"));
                    }
                    system.add("Services", services);
                }
                json.add("DefaultSystem", system);
            }
            groups.add(json);
        }
        return Json.createObjectBuilder().add("@odata.context", "$metadata#ServiceGroups").add("value", groups).build();
    }

    /** The V2 catalog's services: the demo service and an HR service, with absolute URLs. */
    private JsonObject v2Catalog(final HttpExchange exchange, final Map<String, String> query) {
        final Function<Map<String, Object>, Boolean> filter = query.containsKey("$filter") ? V2Filter.parse(query.get("$filter")) : row -> true;
        final String root = "http://" + exchange.getRequestHeaders().getFirst("Host");
        final JsonArrayBuilder results = Json.createArrayBuilder();
        final List<Map<String, Object>> services = List.of(
                Map.of("ID", "ZDEMO_SRV", "Description", "Demo sales orders", "Author", "DEVELOPER", "ServiceType", "BEP",
                        "TechnicalServiceVersion", 1, "ServiceUrl", root + V2_SERVICE_PATH),
                Map.of("ID", "ZHR_EMPLOYEE_SRV", "Description", "Employees", "Author", "HRADMIN", "ServiceType", "BEP",
                        "TechnicalServiceVersion", 2, "ServiceUrl", root + "/sap/opu/odata/sap/ZHR_EMPLOYEE_SRV"));
        for (final Map<String, Object> service : services) {
            if (filter.apply(service)) {
                final JsonObjectBuilder json = Json.createObjectBuilder();
                service.forEach((k, v) -> json.add(k, v instanceof Integer ? Json.createValue((Integer) v) : Json.createValue(v.toString())));
                results.add(json);
            }
        }
        return Json.createObjectBuilder().add("d", Json.createObjectBuilder().add("results", results)).build();
    }

    private void v2(final HttpExchange exchange, final String method, final String resource, final Map<String, String> query)
            throws IOException {
        final String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + V2_SERVICE_PATH + "/";
        if ("$metadata".equals(resource)) {
            send(exchange, 200, "application/xml", metadata());
            return;
        }
        final String key;
        if (resource.equals("SalesOrders")) {
            key = null;
        } else if (resource.startsWith("SalesOrders('") && resource.endsWith("')")) {
            key = URLDecoder.decode(resource.substring(13, resource.length() - 2), StandardCharsets.UTF_8).replace("''", "'");
        } else {
            send(exchange, 404, "application/json", error("Resource not found for segment " + resource));
            return;
        }
        final boolean json = "json".equals(query.get("$format"))
                || !query.containsKey("$format") && String.valueOf(exchange.getRequestHeaders().getFirst("Accept")).contains("json");
        synchronized (this) {
            final Map<String, Object> found = key == null ? null
                    : orders.stream().filter(o -> key.equals(o.get("OrderId"))).findFirst().orElse(null);
            if (key != null && found == null && !"POST".equals(method)) {
                send(exchange, 404, "application/json", error("No SalesOrder " + key));
                return;
            }
            switch (method) {
            case "GET":
                if (key != null) {
                    send(exchange, 200, json ? "application/json" : "application/atom+xml;type=entry",
                            json ? Json.createObjectBuilder().add("d", entity(base, found, null)).build().toString()
                                    : atomEntry(base, found, null, true));
                } else {
                    list(exchange, base, query, json);
                }
                return;
            case "POST":
                final Map<String, Object> order = read(exchange, new LinkedHashMap<>());
                if (order.get("OrderId") == null || orders.stream().anyMatch(o -> o.get("OrderId").equals(order.get("OrderId")))) {
                    send(exchange, order.get("OrderId") == null ? 400 : 409, "application/json", error("Missing or existing key"));
                    return;
                }
                ORDER_TYPE.keySet().forEach(p -> order.putIfAbsent(p, null));
                orders.add(order);
                exchange.getResponseHeaders().add("Location", base + "SalesOrders('" + order.get("OrderId") + "')");
                // The created entity is always answered as JSON, even when the request asked for
                // Atom, unlike an OData V2 service, which answers in the negotiated format.
                send(exchange, 201, "application/json", Json.createObjectBuilder().add("d", entity(base, order, null)).build().toString());
                return;
            case "PUT":
            case "PATCH":
            case "MERGE":
                final Map<String, Object> changes = read(exchange, new LinkedHashMap<>());
                ORDER_TYPE.keySet().stream().skip(1).forEach(p -> {
                    if (changes.containsKey(p) || "PUT".equals(method)) {
                        found.put(p, changes.get(p));
                    }
                });
                send(exchange, 204, null, null);
                return;
            case "DELETE":
                orders.remove(found);
                send(exchange, 204, null, null);
                return;
            default:
                send(exchange, 405, "text/plain", "Method not allowed");
            }
        }
    }

    private void list(final HttpExchange exchange, final String base, final Map<String, String> query, final boolean json)
            throws IOException {
        List<Map<String, Object>> rows = orders;
        if (query.containsKey("$filter")) {
            final Function<Map<String, Object>, Boolean> filter = V2Filter.parse(query.get("$filter"));
            rows = rows.stream().filter(filter::apply).collect(Collectors.toList());
        }
        final int count = rows.size();
        if (query.containsKey("$orderby")) {
            Comparator<Map<String, Object>> order = null;
            for (final String part : query.get("$orderby").split(",")) {
                final String[] words = part.trim().split("\\s+");
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Comparator<Map<String, Object>> c = Comparator.comparing(r -> (Comparable) r.get(words[0]),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows = rows.stream().sorted(order).collect(Collectors.toList());
        }
        final int skip = Math.min(Integer.parseInt(query.getOrDefault("$skip", "0")), rows.size());
        final int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        rows = rows.subList(skip, (int) Math.min((long) skip + top, rows.size()));
        final List<String> select = query.containsKey("$select") ? List.of(query.get("$select").split("\\s*,\\s*")) : null;
        final boolean withCount = "allpages".equals(query.get("$inlinecount"));
        if (json) {
            final JsonArrayBuilder results = Json.createArrayBuilder();
            rows.forEach(r -> results.add(entity(base, r, select)));
            final JsonObjectBuilder d = Json.createObjectBuilder().add("results", results);
            if (withCount) {
                d.add("__count", String.valueOf(count));
            }
            send(exchange, 200, "application/json", Json.createObjectBuilder().add("d", d).build().toString());
        } else {
            final StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xml:base=\"").append(base)
                    .append("\" xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
                            + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><id>").append(base)
                    .append("SalesOrders</id><title type=\"text\">SalesOrders</title><updated>").append(Instant.now()).append("</updated>");
            if (withCount) {
                feed.append("<m:count>").append(count).append("</m:count>");
            }
            rows.forEach(r -> feed.append(atomEntry(base, r, select, false)));
            send(exchange, 200, "application/atom+xml;type=feed", feed.append("</feed>").toString());
        }
    }

    private static JsonObject entity(final String base, final Map<String, Object> order, final List<String> select) {
        final String uri = base + "SalesOrders('" + order.get("OrderId") + "')";
        final JsonObjectBuilder json = Json.createObjectBuilder().add("__metadata",
                Json.createObjectBuilder().add("id", uri).add("uri", uri).add("type", NAMESPACE + ".SalesOrder"));
        ORDER_TYPE.forEach((name, type) -> {
            if (select == null || select.contains(name)) {
                final Object value = order.get(name);
                json.add(name, value == null ? JsonValue.NULL
                        : value instanceof Integer ? Json.createValue((Integer) value)
                                : value instanceof Boolean ? ((Boolean) value ? JsonValue.TRUE : JsonValue.FALSE)
                                        : value instanceof Instant ? Json.createValue("/Date(" + ((Instant) value).toEpochMilli() + "+0000)/")
                                                : Json.createValue(value.toString()));
            }
        });
        return json.build();
    }

    private static String atomEntry(final String base, final Map<String, Object> order, final List<String> select, final boolean root) {
        final String id = "SalesOrders('" + order.get("OrderId") + "')";
        final StringBuilder entry = new StringBuilder(root ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xml:base=\"" + base
                + "\" xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
                + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">" : "<entry>");
        entry.append("<id>").append(base).append(id).append("</id><title type=\"text\">").append(id)
                .append("</title><category term=\"").append(NAMESPACE)
                .append(".SalesOrder\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/><link href=\"").append(id)
                .append("\" rel=\"self\" title=\"SalesOrder\"/><content type=\"application/xml\"><m:properties>");
        ORDER_TYPE.forEach((name, type) -> {
            if (select == null || select.contains(name)) {
                final Object value = order.get(name);
                entry.append("<d:").append(name).append("String".equals(type.substring(4)) ? "" : " m:type=\"" + type + "\"");
                entry.append(value == null ? " m:null=\"true\"/>" : ">" + xml(value.toString()) + "</d:" + name + ">");
            }
        });
        return entry.append("</m:properties></content></entry>").toString();
    }

    /** Reads a JSON entity body (V2 or V4 style; annotations and "__metadata" ignored) into the row, typed. */
    private static Map<String, Object> read(final HttpExchange exchange, final Map<String, Object> row) throws IOException {
        final JsonObject body;
        try (javax.json.JsonReader reader = Json.createReader(new StringReader(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))) {
            body = reader.readObject();
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException("The body is no JSON object: " + e.getMessage());
        }
        final JsonObject entity = body.containsKey("d") ? body.getJsonObject("d") : body;
        entity.forEach((name, value) -> {
            final String type = ORDER_TYPE.get(name);
            if (type == null) {
                return;
            }
            final String text = value.getValueType() == JsonValue.ValueType.STRING ? ((javax.json.JsonString) value).getString() : value.toString();
            row.put(name, value == JsonValue.NULL ? null : typed(type, text));
        });
        return row;
    }

    private static Object typed(final String type, final String text) {
        switch (type) {
        case "Edm.Decimal":
            return new BigDecimal(text);
        case "Edm.Int32":
            return Integer.valueOf(text);
        case "Edm.Boolean":
            return Boolean.valueOf(text);
        case "Edm.DateTimeOffset":
            return text.startsWith("/Date(") ? Instant.ofEpochMilli(Long.parseLong(text.replaceAll("^/Date\\((-?\\d+).*$", "$1")))
                    : V2Filter.instant(text);
        default:
            return text;
        }
    }

    private static String metadata() {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\""
                + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><edmx:DataServices m:DataServiceVersion=\"2.0\">"
                + "<Schema Namespace=\"" + NAMESPACE + "\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
                + "<EntityType Name=\"SalesOrder\"><Key><PropertyRef Name=\"OrderId\"/></Key>");
        ORDER_TYPE.forEach((name, type) -> xml.append("<Property Name=\"").append(name).append("\" Type=\"").append(type).append('"')
                .append("OrderId".equals(name) ? " Nullable=\"false\" MaxLength=\"10\"" : "")
                .append("Edm.Decimal".equals(type) ? " Precision=\"15\" Scale=\"2\"" : "").append("/>"));
        return xml.append("</EntityType><EntityContainer Name=\"").append(NAMESPACE).append("_Entities\" m:IsDefaultEntityContainer=\"true\">")
                .append("<EntitySet Name=\"SalesOrders\" EntityType=\"").append(NAMESPACE).append(".SalesOrder\"/></EntityContainer>")
                .append("</Schema></edmx:DataServices></edmx:Edmx>").toString();
    }

    private static String error(final String message) {
        return Json.createObjectBuilder().add("error", Json.createObjectBuilder().add("code", "/IWBEP/CM_MGW_RT/020")
                .add("message", Json.createObjectBuilder().add("lang", "en").add("value", String.valueOf(message)))).build().toString();
    }

    private static String xml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (final String part : raw.split("&")) {
                final String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType, final String body)
            throws IOException {
        try (exchange) {
            final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.contains("charset") ? "" : ";charset=utf-8"));
            }
            // Every answer sent here carries the V2 version header, the V4 catalog's too, whereas
            // an OData V4 service sends OData-Version instead.
            exchange.getResponseHeaders().set("DataServiceVersion", "2.0");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    /** Runs the gateway by hand: prints its root URL and serves until stopped. Arguments: user, password, sales orders. */
    public static void main(final String[] args) throws Exception {
        final SapGatewayServer server = new SapGatewayServer(args.length > 0 ? args[0] : "developer",
                args.length > 1 ? args[1] : "secret", args.length > 2 ? Integer.parseInt(args[2]) : 5);
        System.out.println(server.start());
        Thread.currentThread().join();
    }
}
