// Stand-in for the Marketing Cloud: per tenant (the subdomain, first part of the path) a token endpoint
// (POST /<tenant>/auth/v2/token, client credentials in JSON, an access token out) and the SOAP 1.1 partner API
// (POST /<tenant>/soap/Service.asmx) answering VersionInfo, Describe, Retrieve (paged with ContinueRequest), Create,
// Update, Delete, Perform and Schedule on objects kept in memory (Subscriber, Email, List, DataExtension,
// EmailSendDefinition). Each SOAP call needs the fueloauth header with a live token, or a WS-Security UsernameToken
// of a known user. 127.0.0.1, port 0.
package servers.marketing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MarketingCloudServer {

    public static final String NS = "http://exacttarget.com/wsdl/partnerAPI";

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** Seconds a token lives. */
    private static final long TOKEN_LIFE = 1080;

    private static final Map<String, String> BASE = props("ID:Int32,ObjectID:String,CustomerKey:String,PartnerKey:String,"
            + "CreatedDate:DateTime,ModifiedDate:DateTime");

    /** The object types, their properties (name: type) and the property a new object needs. */
    private static final Map<String, Map<String, String>> TYPES = new LinkedHashMap<>();

    private static final Map<String, String> REQUIRED = Map.of("Subscriber", "EmailAddress", "Email", "Name", "List", "ListName",
            "DataExtension", "Name", "EmailSendDefinition", "Name");

    /** The actions of Perform and Schedule per type. */
    private static final Map<String, Set<String>> ACTIONS = Map.of("EmailSendDefinition", Set.of("start"));

    static {
        TYPES.put("Subscriber", props("EmailAddress:String,SubscriberKey:String,Status:SubscriberStatus,Attributes:Attribute[]"));
        TYPES.put("Email", props("Name:String,Subject:String,HTMLBody:String,TextBody:String,EmailType:String,IsHTMLPaste:Boolean,"
                + "CategoryID:Int32"));
        TYPES.put("List", props("ListName:String,Description:String,Category:Int32"));
        TYPES.put("DataExtension", props("Name:String,Description:String,IsSendable:Boolean,IsTestable:Boolean"));
        TYPES.put("EmailSendDefinition", props("Name:String,Description:String,EmailSubject:String,Email:Email"));
    }

    private final Map<String, String> clients = new ConcurrentHashMap<>();

    private final Map<String, String> users = new ConcurrentHashMap<>();

    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();

    private final Map<String, Tenant> tenants = new ConcurrentHashMap<>();

    private HttpServer server;

    private String base;

    /** A client that may take tokens. */
    public MarketingCloudServer client(final String clientId, final String clientSecret) {
        clients.put(clientId, clientSecret);
        return this;
    }

    /** A user that may sign SOAP calls with a UsernameToken. */
    public MarketingCloudServer user(final String username, final String password) {
        users.put(username, password);
        return this;
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port/"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    /** The SOAP URL pattern for the connector's setting (sfm.soap.url): %s is the subdomain. */
    public String soapUrlPattern() {
        return base + "%s/soap/";
    }

    /** The token URL pattern for the connector's setting (sfm.auth.url): %s is the subdomain. */
    public String authUrlPattern() {
        return base + "%s/auth/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs it by hand: clients and users as id:secret arguments ("user=name:password" for a user). */
    public static void main(final String[] args) throws IOException {
        final MarketingCloudServer server = new MarketingCloudServer();
        for (final String arg : args.length == 0 ? new String[] { "client:secret", "user=user:password" } : args) {
            final String[] pair = arg.replaceFirst("^user=", "").split(":", 2);
            if (arg.startsWith("user=")) {
                server.user(pair[0], pair[1]);
            } else {
                server.client(pair[0], pair[1]);
            }
        }
        server.start();
        System.out.println("-Dsfm.auth.url=" + server.authUrlPattern() + " -Dsfm.soap.url=" + server.soapUrlPattern());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String[] path = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/");
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || path.length < 2) {
                send(exchange, 404, "text/plain", "not found");
            } else if ("auth".equals(path[1])) {
                token(exchange, body);
            } else if ("soap".equals(path[1])) {
                soap(exchange, tenants.computeIfAbsent(path[0], k -> new Tenant()), body);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (final RuntimeException e) {
            send(exchange, 500, "text/xml; charset=utf-8", fault("soap:Server", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void token(final HttpExchange exchange, final String body) throws IOException {
        final JsonObject request = Json.createReader(new StringReader(body)).readObject();
        final String id = request.getString("client_id", "");
        if (!"client_credentials".equals(request.getString("grant_type", "")) || !clients.containsKey(id)
                || !clients.get(id).equals(request.getString("client_secret", ""))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"Client authentication failed.\"}");
            return;
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, Instant.now().plusSeconds(TOKEN_LIFE));
        send(exchange, 200, "application/json", Json.createObjectBuilder().add("access_token", token).add("token_type", "Bearer")
                .add("expires_in", TOKEN_LIFE).build().toString());
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(final HttpExchange exchange, final Tenant tenant, final String body) throws IOException {
        final Element envelope;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (final Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", fault("soap:Client", "Malformed request: " + e.getMessage()));
            return;
        }
        if (!signedIn(child(envelope, "Header"))) {
            send(exchange, 500, "text/xml; charset=utf-8", fault("soap:Client", "Login failed: no valid token or user"));
            return;
        }
        final Element request = children(child(envelope, "Body")).stream().findFirst().orElse(null);
        final String answer;
        synchronized (tenant) {
            switch (request == null ? "" : request.getLocalName()) {
            case "VersionInfoRequestMsg":
                answer = "<VersionInfoResponseMsg><VersionInfo><Version>1.0</Version><VersionDate>2024-01-01T00:00:00Z</VersionDate>"
                        + "<Notes>stand-in</Notes></VersionInfo><RequestID>" + UUID.randomUUID() + "</RequestID></VersionInfoResponseMsg>";
                break;
            case "DefinitionRequestMsg":
                answer = describe(request);
                break;
            case "RetrieveRequestMsg":
                answer = tenant.retrieve(child(request, "RetrieveRequest"));
                break;
            case "CreateRequest":
            case "UpdateRequest":
            case "DeleteRequest":
                answer = tenant.write(request);
                break;
            case "PerformRequestMsg":
            case "ScheduleRequestMsg":
                answer = tenant.act(request);
                break;
            default:
                send(exchange, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unsupported operation "
                        + (request == null ? "" : request.getLocalName())));
                return;
            }
        }
        send(exchange, 200, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:xsi=\"" + XSI
                + "\" xmlns:p=\"" + NS + "\"><soap:Body>" + answer.replaceFirst("^<(\\w+)", "<$1 xmlns=\"" + NS + "\"")
                + "</soap:Body></soap:Envelope>");
    }

    private boolean signedIn(final Element header) {
        if (header == null) {
            return false;
        }
        final Element oauth = child(header, "fueloauth");
        if (oauth != null) {
            final Instant expires = tokens.get(oauth.getTextContent().trim());
            return expires != null && Instant.now().isBefore(expires);
        }
        final Element security = child(header, "Security");
        final Element token = security == null || !WSSE.equals(security.getNamespaceURI()) ? null : child(security, "UsernameToken");
        if (token == null || child(token, "Username") == null || child(token, "Password") == null) {
            return false;
        }
        final String password = users.get(child(token, "Username").getTextContent().trim());
        return password != null && password.equals(child(token, "Password").getTextContent());
    }

    private static String fault(final String code, final String message) {
        return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + escape(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String describe(final Element request) {
        final StringBuilder out = new StringBuilder("<DefinitionResponseMsg>");
        for (final Element definition : children(child(request, "DescribeRequests"))) {
            final String type = text(definition, "ObjectType");
            if (TYPES.containsKey(type)) {
                out.append("<ObjectDefinition><ObjectType>").append(type).append("</ObjectType>");
                properties(type).forEach((name, dataType) -> out.append("<Properties><Name>").append(name).append("</Name><DataType>")
                        .append(dataType).append("</DataType><IsRetrievable>").append(!dataType.endsWith("[]"))
                        .append("</IsRetrievable></Properties>"));
                out.append("</ObjectDefinition>");
            }
        }
        return out.append("<RequestID>").append(UUID.randomUUID()).append("</RequestID></DefinitionResponseMsg>").toString();
    }

    private static Map<String, String> properties(final String type) {
        final Map<String, String> all = new LinkedHashMap<>(BASE);
        all.putAll(TYPES.get(type));
        return all;
    }

    // ---------------------------------------------------------------- state of a tenant

    private static final class Tenant {

        private final Map<String, List<Map<String, Object>>> objects = new LinkedHashMap<>();

        private final Map<String, Cursor> cursors = new LinkedHashMap<>();

        /** What Perform and Schedule started: action, object, schedule. */
        private final List<Map<String, Object>> tasks = new ArrayList<>();

        private int nextId = 1;

        String retrieve(final Element request) {
            final String continued = text(request, "ContinueRequest");
            final Cursor cursor;
            if (continued != null) {
                cursor = cursors.remove(continued);
                if (cursor == null) {
                    return "<RetrieveResponseMsg><OverallStatus>Error: Unknown request " + escape(continued)
                            + "</OverallStatus></RetrieveResponseMsg>";
                }
            } else {
                final String type = text(request, "ObjectType");
                if (!TYPES.containsKey(type)) {
                    return "<RetrieveResponseMsg><OverallStatus>Error: Unable to retrieve the object type " + escape(type)
                            + "</OverallStatus></RetrieveResponseMsg>";
                }
                final List<String> wanted = children(request).stream().filter(e -> "Properties".equals(e.getLocalName()))
                        .map(e -> e.getTextContent().trim()).collect(Collectors.toList());
                final List<String> unknown = wanted.stream().filter(p -> !properties(type).containsKey(p)).collect(Collectors.toList());
                if (!unknown.isEmpty()) {
                    return "<RetrieveResponseMsg><OverallStatus>Error: The Request Property(s) " + escape(String.join(", ", unknown))
                            + " do not match with the fields of " + type + " retrieve</OverallStatus></RetrieveResponseMsg>";
                }
                final Element options = child(request, "Options");
                final String batch = options == null ? null : text(options, "BatchSize");
                // Any Filter element in the request is never read, so every stored object of the
                // type goes into the cursor, unlike the real Retrieve, which returns only the
                // objects that its Filter matches.
                cursor = new Cursor(type, wanted, new ArrayList<>(objects.getOrDefault(type, List.of())),
                        batch == null || Integer.parseInt(batch) <= 0 ? 2500 : Integer.parseInt(batch));
            }
            final int end = Math.min(cursor.offset + cursor.batch, cursor.rows.size());
            final StringBuilder out = new StringBuilder("<RetrieveResponseMsg>");
            final String requestId = UUID.randomUUID().toString();
            out.append("<OverallStatus>").append(end < cursor.rows.size() ? "MoreDataAvailable" : "OK").append("</OverallStatus>");
            out.append("<RequestID>").append(requestId).append("</RequestID>");
            for (final Map<String, Object> row : cursor.rows.subList(cursor.offset, end)) {
                final Map<String, Object> selected = new LinkedHashMap<>();
                cursor.properties.stream().filter(row::containsKey).forEach(p -> selected.put(p, row.get(p)));
                out.append(element("Results", cursor.type, selected));
            }
            if (end < cursor.rows.size()) {
                cursor.offset = end;
                cursors.put(requestId, cursor);
            }
            return out.append("</RetrieveResponseMsg>").toString();
        }

        /** Create, Update or Delete of each object; one result per object. */
        String write(final Element request) {
            final String operation = request.getLocalName().replace("Request", "");
            final List<String> results = new ArrayList<>();
            final List<Element> items = children(request).stream().filter(e -> "Objects".equals(e.getLocalName())).collect(Collectors.toList());
            int failed = 0;
            for (int i = 0; i < items.size(); i++) {
                final String type = xsiType(items.get(i));
                final Map<String, Object> given = toMap(items.get(i));
                String error = !TYPES.containsKey(type) ? "Unknown object type " + type : null;
                if (error == null) {
                    final Set<String> unknown = given.keySet().stream().filter(p -> !properties(type).containsKey(p)).collect(Collectors.toSet());
                    error = unknown.isEmpty() ? null : "Unknown properties " + unknown;
                }
                Map<String, Object> object = null;
                if (error == null && "Create".equals(operation)) {
                    if (given.get(REQUIRED.get(type)) == null) {
                        error = REQUIRED.get(type) + " is required";
                    } else if (given.get("CustomerKey") != null && find(type, Map.of("CustomerKey", given.get("CustomerKey"))) != null) {
                        error = "CustomerKey " + given.get("CustomerKey") + " already exists";
                    } else {
                        object = new LinkedHashMap<>(given);
                        object.put("ID", String.valueOf(nextId++));
                        object.put("ObjectID", UUID.randomUUID().toString());
                        object.put("CreatedDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                        objects.computeIfAbsent(type, k -> new ArrayList<>()).add(object);
                    }
                } else if (error == null) {
                    object = find(type, given);
                    if (object == null) {
                        error = "No " + type + " matches the given keys";
                    } else if ("Update".equals(operation)) {
                        final Map<String, Object> target = object;
                        given.forEach((k, v) -> {
                            if (!"ID".equals(k) && !"ObjectID".equals(k)) {
                                target.put(k, v);
                            }
                        });
                        object.put("ModifiedDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                    } else {
                        objects.get(type).remove(object);
                    }
                }
                final StringBuilder result = new StringBuilder("<Results>");
                result.append(status(error, operation + "d " + type)).append("<OrdinalID>").append(i).append("</OrdinalID>");
                if (object != null && "Create".equals(operation)) {
                    result.append("<NewID>").append(object.get("ID")).append("</NewID><NewObjectID>").append(object.get("ObjectID"))
                            .append("</NewObjectID>");
                }
                if (object != null) {
                    result.append(element("Object", type, object));
                }
                results.add(result.append("</Results>").toString());
                failed += error == null ? 0 : 1;
            }
            return "<" + request.getLocalName().replace("Request", "Response") + ">" + String.join("", results) + "<RequestID>"
                    + UUID.randomUUID() + "</RequestID><OverallStatus>" + overall(failed, items.size()) + "</OverallStatus></"
                    + request.getLocalName().replace("Request", "Response") + ">";
        }

        /** Perform (Definitions) or Schedule (Interactions, with the Schedule) of an action on each object. */
        String act(final Element request) {
            final boolean perform = "PerformRequestMsg".equals(request.getLocalName());
            final String action = text(request, "Action");
            final Element schedule = child(request, "Schedule");
            final String scheduleError = perform ? null : checkSchedule(schedule);
            final List<Element> items = children(child(request, perform ? "Definitions" : "Interactions"));
            final StringBuilder out = new StringBuilder();
            int failed = 0;
            for (int i = 0; i < items.size(); i++) {
                final String type = xsiType(items.get(i));
                final Map<String, Object> object = TYPES.containsKey(type) ? find(type, toMap(items.get(i))) : null;
                String error = scheduleError;
                if (error == null && !ACTIONS.getOrDefault(type, Set.of()).contains(action)) {
                    error = "The action " + action + " is not supported on " + type;
                } else if (error == null && object == null) {
                    error = "No " + type + " matches the given keys";
                }
                out.append("<Result>").append(status(error, perform ? "Started " + action : "Scheduled " + action))
                        .append("<OrdinalID>").append(i).append("</OrdinalID>");
                // Only a task record is kept in memory and nothing is sent, unlike the real
                // service, where starting an EmailSendDefinition through Perform or Schedule sends
                // the email it defines.
                if (error == null) {
                    final String task = UUID.randomUUID().toString();
                    final Map<String, Object> record = new LinkedHashMap<>();
                    record.put("ID", task);
                    record.put("Action", action);
                    record.put("ObjectID", object.get("ObjectID"));
                    record.put("Schedule", schedule == null ? null : toMap(schedule));
                    tasks.add(record);
                    out.append(element("Object", type, object)).append("<Task><StatusCode>OK</StatusCode><StatusMessage>")
                            .append(perform ? "Started" : "Scheduled").append("</StatusMessage><ID>").append(task)
                            .append("</ID><InteractionObjectID>").append(object.get("ObjectID")).append("</InteractionObjectID></Task>");
                }
                out.append("</Result>");
                failed += error == null ? 0 : 1;
            }
            final String name = perform ? "PerformResponseMsg" : "ScheduleResponseMsg";
            return "<" + name + "><Results>" + out + "</Results><OverallStatus>" + overall(failed, items.size()) + "</OverallStatus><RequestID>"
                    + UUID.randomUUID() + "</RequestID></" + name + ">";
        }

        /** A schedule needs a start; a recurrence type needs the recurrence of that type. */
        private static String checkSchedule(final Element schedule) {
            if (schedule == null || text(schedule, "StartDateTime") == null) {
                return "The schedule needs a StartDateTime";
            }
            final String type = text(schedule, "RecurrenceType");
            final Element recurrence = child(schedule, "Recurrence");
            if (type != null && (recurrence == null || !(type + "Recurrence").equals(xsiType(recurrence)))) {
                return "The recurrence type " + type + " needs a " + type + "Recurrence";
            }
            return null;
        }

        /** The stored object that the given ID, ObjectID, CustomerKey (or a subscriber's key or address) names. */
        private Map<String, Object> find(final String type, final Map<String, Object> keys) {
            for (final String key : List.of("ID", "ObjectID", "CustomerKey", "SubscriberKey", "EmailAddress")) {
                final Object value = keys.get(key);
                if (value != null) {
                    return objects.getOrDefault(type, List.of()).stream().filter(o -> value.equals(o.get(key))).findFirst().orElse(null);
                }
            }
            return null;
        }
    }

    private static final class Cursor {

        private final String type;

        private final List<String> properties;

        private final List<Map<String, Object>> rows;

        private final int batch;

        private int offset;

        private Cursor(final String type, final List<String> properties, final List<Map<String, Object>> rows, final int batch) {
            this.type = type;
            this.properties = properties;
            this.rows = rows;
            this.batch = batch;
        }
    }

    // ---------------------------------------------------------------- XML

    private static String status(final String error, final String message) {
        return "<StatusCode>" + (error == null ? "OK" : "Error") + "</StatusCode><StatusMessage>" + escape(error == null ? message : error)
                + "</StatusMessage>";
    }

    private static String overall(final int failed, final int count) {
        return failed == 0 ? "OK" : failed == count ? "Error" : "Has Error";
    }

    /** Child elements as a map: text for a leaf, a map for a parent, a list for a repeated name. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(final Element element) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (final Element child : children(element)) {
            final Object value = children(child).isEmpty() ? child.getTextContent() : toMap(child);
            map.merge(child.getLocalName(), value, (a, b) -> {
                final List<Object> list = a instanceof List ? (List<Object>) a : new ArrayList<>(List.of(a));
                list.add(b);
                return list;
            });
        }
        return map;
    }

    private static String element(final String name, final String type, final Map<String, Object> values) {
        final StringBuilder out = new StringBuilder("<").append(name);
        if (type != null) {
            out.append(" xsi:type=\"p:").append(type).append('"');
        }
        out.append('>');
        values.forEach((k, v) -> value(out, k, v));
        return out.append("</").append(name).append('>').toString();
    }

    @SuppressWarnings("unchecked")
    private static void value(final StringBuilder out, final String name, final Object value) {
        if (value instanceof List) {
            ((List<Object>) value).forEach(v -> value(out, name, v));
        } else if (value instanceof Map) {
            out.append(element(name, null, (Map<String, Object>) value));
        } else if (value != null) {
            out.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
        }
    }

    private static String xsiType(final Element element) {
        final String type = element.getAttributeNS(XSI, "type");
        return type.substring(type.indexOf(':') + 1);
    }

    private static List<Element> children(final Element element) {
        final List<Element> list = new ArrayList<>();
        if (element != null) {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static Element child(final Element element, final String name) {
        return children(element).stream().filter(e -> name.equals(e.getLocalName())).findFirst().orElse(null);
    }

    private static String text(final Element element, final String name) {
        final Element child = child(element, name);
        return child == null ? null : child.getTextContent().trim();
    }

    private static Map<String, String> props(final String spec) {
        final Map<String, String> map = new LinkedHashMap<>();
        for (final String item : spec.split(",")) {
            map.put(item.split(":")[0], item.split(":")[1]);
        }
        return map;
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
