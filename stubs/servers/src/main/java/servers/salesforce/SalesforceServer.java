// Stand-in for the Salesforce SOAP partner API: login (user name + password and security token), the OAuth 2.0 JWT
// bearer token endpoint (POST /services/oauth2/token; the assertion's subject must be a known user and its exp in the
// future, the signature is not checked), and on the session's service URL describeGlobal, describeSObject, create,
// update, upsert and delete on in-memory records of two modules (Account, Contact). Each record is checked against
// its module's fields (unknown, read-only, required, too long, wrong type, unknown reference, external-id lookups,
// duplicate external ids) and a failing record gets an error result, as the real API gives. 127.0.0.1, port 0.
package servers.salesforce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps users, sessions and each module's records in memory and routes every request through
 * handle, which passes JWT posts to token and all other SOAP posts to soap and its data calls.
 * Unlike the real API, a session here never times out and stays valid until the server stops. The
 * describeGlobal and describeSObject answers carry only a small part of the properties found in
 * the real describe results, so a client reading any other property gets nothing.
 */
public class SalesforceServer {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final Map<String, String> users = new HashMap<>();

    private final Map<String, String> sessions = new HashMap<>();

    private final Map<String, Module> modules = new LinkedHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    private HttpServer server;

    private String base;

    /** A module field: name, type (string, id, reference, int, double, currency, boolean, date, datetime...), length. */
    private static final class Field {

        final String name;

        final String type;

        final int length;

        boolean nillable = true;

        boolean createable = true;

        boolean updateable = true;

        boolean externalId;

        String referenceTo;

        String relationshipName;

        Field(final String name, final String type, final int length) {
            this.name = name;
            this.type = type;
            this.length = length;
        }
    }

    private static final class Module {

        final String name;

        final String prefix;

        final Map<String, Field> fields = new LinkedHashMap<>();

        final Map<String, Map<String, String>> records = new LinkedHashMap<>();

        Module(final String name, final String prefix) {
            this.name = name;
            this.prefix = prefix;
            final Field id = add(new Field("Id", "id", 18));
            id.nillable = false;
            id.createable = false;
            id.updateable = false;
            final Field created = add(new Field("CreatedDate", "datetime", 0));
            created.createable = false;
            created.updateable = false;
        }

        Field add(final Field field) {
            fields.put(field.name.toLowerCase(), field);
            return field;
        }

        Field field(final String name) {
            return fields.get(name.toLowerCase());
        }
    }

    public SalesforceServer() {
        final Module account = new Module("Account", "001");
        account.add(new Field("Name", "string", 255)).nillable = false;
        account.add(new Field("AccountNumber", "string", 40));
        account.add(new Field("Industry", "picklist", 40));
        account.add(new Field("AnnualRevenue", "currency", 18));
        account.add(new Field("NumberOfEmployees", "int", 8));
        account.add(new Field("IsActive__c", "boolean", 0)).nillable = false;
        account.add(new Field("Since__c", "date", 0));
        account.add(new Field("ExtId__c", "string", 20)).externalId = true;
        modules.put(account.name, account);
        final Module contact = new Module("Contact", "003");
        contact.add(new Field("LastName", "string", 80)).nillable = false;
        contact.add(new Field("FirstName", "string", 40));
        contact.add(new Field("Email", "email", 80));
        contact.add(new Field("Birthdate", "date", 0));
        final Field accountId = contact.add(new Field("AccountId", "reference", 18));
        accountId.referenceTo = "Account";
        accountId.relationshipName = "Account";
        contact.add(new Field("ExtId__c", "string", 20)).externalId = true;
        modules.put(contact.name, contact);
    }

    /** Lets this user log in; the password is the user's password followed by the security token. */
    public SalesforceServer user(final String name, final String passwordAndToken) {
        users.put(name, passwordAndToken);
        return this;
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    /** The login URL a Basic connection's endpoint is set to. */
    public String loginUrl() {
        return base + "/services/Soap/u/64.0";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The stored records of a module (field name -> value text). */
    public synchronized List<Map<String, String>> records(final String module) {
        return new ArrayList<>(modules.get(module).records.values());
    }

    public static void main(final String[] args) throws Exception {
        final SalesforceServer server = new SalesforceServer().user(args.length > 0 ? args[0] : "user@example.com",
                args.length > 1 ? args[1] : "secret");
        server.start();
        System.out.println("login URL (Basic): " + server.loginUrl());
        System.out.println("OAuth endpoint (JWT): " + server.base + "/services/oauth2");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            final String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/services/oauth2/token")) {
                final String[] reply = token(body);
                send(exchange, Integer.parseInt(reply[0]), "application/json", reply[1]);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/services/Soap/u/")) {
                String answer;
                int status = 200;
                try {
                    answer = envelope(soap(body));
                } catch (final Fault f) {
                    status = 500;
                    answer = envelope(f.xml());
                }
                send(exchange, status, "text/xml; charset=utf-8", answer);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (final RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JWT bearer flow: {status, JSON body}. */
    private synchronized String[] token(final String form) {
        final Map<String, String> params = new HashMap<>();
        for (final String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        final String assertion = params.getOrDefault("assertion", "");
        final String[] parts = assertion.split("\\.");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type")) || parts.length != 3) {
            return new String[] { "400", "{\"error\":\"invalid_grant\",\"error_description\":\"invalid assertion\"}" };
        }
        final JsonObject claims = Json.createReader(new StringReader(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8))).readObject();
        if (!users.containsKey(claims.getString("sub", ""))) {
            return new String[] { "400", "{\"error\":\"invalid_grant\",\"error_description\":\"user hasn't approved this consumer\"}" };
        }
        if (claims.getJsonNumber("exp") == null || claims.getJsonNumber("exp").longValue() < System.currentTimeMillis() / 1000) {
            return new String[] { "400", "{\"error\":\"invalid_grant\",\"error_description\":\"expired authorization code\"}" };
        }
        final String session = newSession(claims.getString("sub"));
        // The real JWT bearer response also carries id and scope. This stub returns only
        // access_token, instance_url and token_type.
        return new String[] { "200", Json.createObjectBuilder().add("access_token", session).add("instance_url", base)
                .add("token_type", "Bearer").build().toString() };
    }

    private String newSession(final String user) {
        final String session = "00D000000000001!" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        return session;
    }

    // ---------------------------------------------------------------- SOAP

    private static final class Fault extends RuntimeException {

        final String type;

        final String code;

        Fault(final String type, final String code, final String message) {
            super(message);
            this.type = type;
            this.code = code;
        }

        String xml() {
            return "<soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + esc(code + ": " + getMessage())
                    + "</faultstring><detail><sf:" + type + " xsi:type=\"sf:" + type + "\"><sf:exceptionCode>" + code
                    + "</sf:exceptionCode><sf:exceptionMessage>" + esc(getMessage()) + "</sf:exceptionMessage></sf:" + type
                    + "></detail></soapenv:Fault>";
        }
    }

    private static String envelope(final String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"urn:partner.soap.sforce.com\" xmlns:xsi=\"" + XSI + "\" xmlns:sf=\"urn:fault.partner.soap.sforce.com\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private synchronized String soap(final String request) {
        final Element envelope;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(request))).getDocumentElement();
        } catch (final Exception e) {
            throw new Fault("UnexpectedErrorFault", "UNKNOWN_EXCEPTION", "malformed request: " + e.getMessage());
        }
        final Element header = child(envelope, "Header");
        final Element call = children(child(envelope, "Body")).get(0);
        final String operation = call.getLocalName();
        if ("login".equals(operation)) {
            return login(text(child(call, "username")), text(child(call, "password")));
        }
        final Element sessionHeader = header == null ? null : child(header, "SessionHeader");
        final String session = sessionHeader == null ? null : text(child(sessionHeader, "sessionId"));
        if (session == null || !sessions.containsKey(session)) {
            throw new Fault("UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: illegal Session");
        }
        final StringBuilder out = new StringBuilder("<" + operation + "Response>");
        switch (operation) {
        case "describeGlobal":
            out.append("<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
            modules.values().forEach(m -> out.append("<sobjects>").append(moduleFlags(m)).append("</sobjects>"));
            out.append("</result>");
            break;
        case "describeSObject":
            out.append(describe(module(text(child(call, "sObjectType")))));
            break;
        case "create":
        case "update":
            // The real create, update, upsert and delete calls refuse more than 200 records in one
            // call. This stub handles as many sObjects or ids as are sent, although describeGlobal
            // reports 200 as the batch size.
            for (final Element object : children(call, "sObjects")) {
                out.append(save(object, "create".equals(operation)));
            }
            break;
        case "upsert":
            final String key = text(child(call, "externalIDFieldName"));
            for (final Element object : children(call, "sObjects")) {
                out.append(upsert(object, key));
            }
            break;
        case "delete":
            for (final Element id : children(call, "ids")) {
                out.append(delete(text(id)));
            }
            break;
        default:
            throw new Fault("UnexpectedErrorFault", "UNKNOWN_EXCEPTION", "operation not supported here: " + operation);
        }
        return out.append("</").append(operation).append("Response>").toString();
    }

    private String login(final String user, final String password) {
        if (user == null || !users.containsKey(user) || !users.get(user).equals(password)) {
            throw new Fault("LoginFault", "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        }
        final String session = newSession(user);
        final String userId = "005000000000001AAA";
        // The real userInfo element holds many more fields, such as the user's full name, email
        // and sessionSecondsValid. This stub fills in only organizationId, userId and userName,
        // and every user gets the same fixed user and organization ids.
        return "<loginResponse><result><metadataServerUrl>" + base + "/services/Soap/m/64.0/00D000000000001</metadataServerUrl>"
                + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox><serverUrl>" + base
                + "/services/Soap/u/64.0/00D000000000001</serverUrl><sessionId>" + esc(session) + "</sessionId><userId>" + userId
                + "</userId><userInfo><organizationId>00D000000000001AAA</organizationId><userId>" + userId + "</userId><userName>"
                + esc(user) + "</userName></userInfo></result></loginResponse>";
    }

    private Module module(final String name) {
        final Module module = name == null ? null : modules.values().stream().filter(m -> m.name.equalsIgnoreCase(name)).findFirst()
                .orElse(null);
        if (module == null) {
            throw new Fault("InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        }
        return module;
    }

    private static String moduleFlags(final Module m) {
        return "<createable>true</createable><custom>false</custom><deletable>true</deletable><keyPrefix>" + m.prefix
                + "</keyPrefix><label>" + m.name + "</label><labelPlural>" + m.name + "s</labelPlural><name>" + m.name
                + "</name><queryable>true</queryable><retrieveable>true</retrieveable><searchable>true</searchable>"
                + "<updateable>true</updateable>";
    }

    private static String describe(final Module m) {
        final StringBuilder out = new StringBuilder("<result><createable>true</createable><custom>false</custom><deletable>true</deletable>");
        for (final Field f : m.fields.values()) {
            final boolean number = f.type.equals("int") || f.type.equals("double") || f.type.equals("currency");
            out.append("<fields><createable>").append(f.createable).append("</createable><custom>").append(f.name.endsWith("__c"))
                    .append("</custom><defaultedOnCreate>").append(!f.createable || f.type.equals("boolean"))
                    .append("</defaultedOnCreate><digits>").append(f.type.equals("int") ? f.length : 0).append("</digits><externalId>")
                    .append(f.externalId).append("</externalId><idLookup>").append(f.externalId || f.type.equals("id"))
                    .append("</idLookup><label>").append(f.name).append("</label><length>").append(number ? 0 : f.length)
                    .append("</length><name>").append(f.name).append("</name><nillable>").append(f.nillable)
                    .append("</nillable><precision>").append(number && !f.type.equals("int") ? f.length : 0).append("</precision>");
            if (f.referenceTo != null) {
                out.append("<referenceTo>").append(f.referenceTo).append("</referenceTo><relationshipName>").append(f.relationshipName)
                        .append("</relationshipName>");
            }
            out.append("<scale>0</scale><type>").append(f.type).append("</type><unique>").append(f.externalId)
                    .append("</unique><updateable>").append(f.updateable).append("</updateable></fields>");
        }
        return out.append("<keyPrefix>").append(m.prefix).append("</keyPrefix><label>").append(m.name).append("</label><labelPlural>")
                .append(m.name).append("s</labelPlural><name>").append(m.name).append("</name><queryable>true</queryable>")
                .append("<updateable>true</updateable></result>").toString();
    }

    // ---------------------------------------------------------------- data calls

    /** A record error: status code, message and fields. */
    private static final class RecordError extends RuntimeException {

        final String code;

        final String[] fields;

        RecordError(final String code, final String message, final String... fields) {
            super(message);
            this.code = code;
            this.fields = fields;
        }
    }

    private String save(final Element object, final boolean create) {
        try {
            final Module module = module(text(child(object, "type")));
            final Map<String, String> values = values(module, object, create);
            final Map<String, String> target;
            if (create) {
                if (values.get("Id") != null) {
                    throw new RecordError("INVALID_FIELD_FOR_INSERT_UPDATE", "cannot specify Id in an insert call", "Id");
                }
                values.remove("Id");
                target = newRecord(module);
            } else {
                final String id = values.remove("Id");
                if (id == null) {
                    throw new RecordError("MISSING_ARGUMENT", "Id not specified in an update call");
                }
                target = existing(module, id);
            }
            apply(module, target, values, object, create);
            return result(target.get("Id"), null, null);
        } catch (final RecordError e) {
            return result(null, null, e);
        }
    }

    private String upsert(final Element object, final String key) {
        final Module module = module(text(child(object, "type")));
        final Field keyField = key == null ? null : module.field(key);
        if (keyField == null || !keyField.externalId && !"id".equals(keyField.type)) {
            throw new Fault("InvalidFieldFault", "INVALID_FIELD", "Field name provided, " + key + " is not an External ID or indexed field for "
                    + module.name);
        }
        try {
            final Map<String, String> values = values(module, object, true);
            final String keyValue = values.get(keyField.name);
            if (keyValue == null) {
                throw new RecordError("MISSING_ARGUMENT", keyField.name + " not specified", keyField.name);
            }
            final List<Map<String, String>> matches = new ArrayList<>();
            if ("Id".equals(keyField.name)) {
                matches.add(existing(module, keyValue));
            } else {
                module.records.values().stream().filter(r -> keyValue.equals(r.get(keyField.name))).forEach(matches::add);
            }
            if (matches.size() > 1) {
                throw new RecordError("DUPLICATE_EXTERNAL_ID", keyField.name + ": more than one record found for external id field",
                        keyField.name);
            }
            final boolean created = matches.isEmpty();
            final Map<String, String> target = created ? newRecord(module) : matches.get(0);
            values.remove("Id");
            apply(module, target, values, object, created);
            return result(target.get("Id"), created, null);
        } catch (final RecordError e) {
            return result(null, false, e);
        }
    }

    private String delete(final String id) {
        try {
            final Module module = modules.values().stream().filter(m -> id != null && id.startsWith(m.prefix)).findFirst()
                    .orElseThrow(() -> new RecordError("MALFORMED_ID", "malformed id " + id));
            existing(module, id);
            module.records.remove(id.substring(0, 15));
            return result(id, null, null);
        } catch (final RecordError e) {
            return result(null, null, e);
        }
    }

    private Map<String, String> newRecord(final Module module) {
        final String id15 = module.prefix + String.format("%012d", ids.incrementAndGet());
        final Map<String, String> record = new LinkedHashMap<>();
        record.put("Id", id15 + "AAA");
        record.put("CreatedDate", OffsetDateTime.now().withNano(0).toInstant() + "");
        return record;
    }

    private static Map<String, String> existing(final Module module, final String id) {
        if (id.length() != 15 && id.length() != 18 || !id.startsWith(module.prefix)) {
            throw new RecordError("MALFORMED_ID", module.name + " ID: id value of incorrect type: " + id, "Id");
        }
        final Map<String, String> record = module.records.get(id.substring(0, 15));
        if (record == null) {
            throw new RecordError("ENTITY_IS_DELETED", "entity is deleted");
        }
        return record;
    }

    /** The field values of an sObject element, checked against the module; related records by external id resolved. */
    private Map<String, String> values(final Module module, final Element object, final boolean create) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (final Element element : children(object)) {
            final String name = element.getLocalName();
            if ("type".equals(name) || "fieldsToNull".equals(name)) {
                continue;
            }
            if (!children(element).isEmpty()) {
                values.putAll(relation(module, element));
                continue;
            }
            final Field field = module.field(name);
            if (field == null) {
                throw new RecordError("INVALID_FIELD", "No such column '" + name + "' on entity '" + module.name + "'", name);
            }
            final String value = "true".equals(element.getAttributeNS(XSI, "nil")) ? null : element.getTextContent();
            if ("Id".equals(field.name)) {
                values.put("Id", value);
                continue;
            }
            if (create ? !field.createable : !field.updateable) {
                throw new RecordError("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + field.name, field.name);
            }
            values.put(field.name, value == null ? null : check(field, value));
        }
        return values;
    }

    /** A relationship element (type + one external id field): the reference field set to the related record's id. */
    private Map<String, String> relation(final Module module, final Element element) {
        final Field reference = module.fields.values().stream().filter(f -> element.getLocalName().equalsIgnoreCase(f.relationshipName))
                .findFirst().orElseThrow(() -> new RecordError("INVALID_FIELD", "No such relationship '" + element.getLocalName()
                        + "' on entity '" + module.name + "'", element.getLocalName()));
        final Module related = module(text(child(element, "type")));
        final Element key = children(element).stream().filter(e -> !"type".equals(e.getLocalName())).findFirst()
                .orElseThrow(() -> new RecordError("MISSING_ARGUMENT", "no external id for " + reference.relationshipName));
        final Field keyField = related.field(key.getLocalName());
        if (keyField == null || !keyField.externalId) {
            throw new RecordError("INVALID_FIELD", key.getLocalName() + " is not an external id field of " + related.name,
                    reference.name);
        }
        final String value = key.getTextContent();
        final Map<String, String> match = related.records.values().stream().filter(r -> value.equals(r.get(keyField.name))).findFirst()
                .orElseThrow(() -> new RecordError("INVALID_FIELD", "Foreign key external ID: " + value + " not found for field "
                        + keyField.name + " in entity " + related.name, reference.name));
        return Map.of(reference.name, match.get("Id"));
    }

    private String check(final Field field, final String value) {
        try {
            switch (field.type) {
            case "int":
                return String.valueOf(Long.parseLong(value));
            case "double":
            case "currency":
                return String.valueOf(Double.parseDouble(value));
            case "boolean":
                if (!"true".equals(value) && !"false".equals(value)) {
                    throw new IllegalArgumentException(value);
                }
                return value;
            case "date":
                return LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value).toString();
            case "datetime":
                return OffsetDateTime.parse(value).toInstant().toString();
            case "reference":
                final Module target = modules.get(field.referenceTo);
                if (value.length() < 15 || !target.records.containsKey(value.substring(0, 15))) {
                    throw new RecordError("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", field.name);
                }
                return value;
            default:
                if (value.length() > field.length) {
                    throw new RecordError("STRING_TOO_LONG", field.name + ": data value too large: " + value + " (max length="
                            + field.length + ")", field.name);
                }
                if ("email".equals(field.type) && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new RecordError("INVALID_EMAIL_ADDRESS", field.name + ": invalid email address: " + value, field.name);
                }
                return value;
            }
        } catch (final IllegalArgumentException | java.time.DateTimeException e) {
            throw new RecordError("INVALID_TYPE_ON_FIELD_IN_RECORD", field.name + ": value not of required type: " + value, field.name);
        }
    }

    /** Sets the values and clears fieldsToNull, after checking required and unique fields; stores a new record. */
    private void apply(final Module module, final Map<String, String> record, final Map<String, String> values, final Element object,
            final boolean create) {
        final Map<String, String> result = new LinkedHashMap<>(record);
        result.putAll(values);
        for (final Element element : children(object, "fieldsToNull")) {
            final Field field = module.field(element.getTextContent());
            if (field == null) {
                throw new RecordError("INVALID_FIELD", "No such column '" + element.getTextContent() + "' on entity '" + module.name + "'",
                        element.getTextContent());
            }
            result.put(field.name, null);
        }
        final List<String> missing = new ArrayList<>();
        for (final Field field : module.fields.values()) {
            if (!field.nillable && field.createable && result.get(field.name) == null) {
                if ("boolean".equals(field.type) && create && !result.containsKey(field.name)) {
                    result.put(field.name, "false");
                } else {
                    missing.add(field.name);
                }
            }
            final String value = result.get(field.name);
            if (field.externalId && value != null && module.records.values().stream()
                    .anyMatch(r -> !r.get("Id").equals(result.get("Id")) && value.equals(r.get(field.name)))) {
                throw new RecordError("DUPLICATE_VALUE", "duplicate value found: " + field.name + " duplicates value on another record",
                        field.name);
            }
        }
        if (!missing.isEmpty()) {
            throw new RecordError("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, missing.toArray(new String[0]));
        }
        record.putAll(result);
        module.records.put(record.get("Id").substring(0, 15), record);
    }

    private static String result(final String id, final Boolean created, final RecordError error) {
        final StringBuilder out = new StringBuilder("<result>");
        if (created != null) {
            out.append("<created>").append(created).append("</created>");
        }
        if (error != null) {
            out.append("<errors>");
            for (final String field : error.fields) {
                out.append("<fields>").append(esc(field)).append("</fields>");
            }
            out.append("<message>").append(esc(error.getMessage())).append("</message><statusCode>").append(error.code)
                    .append("</statusCode></errors>");
        }
        if (id != null) {
            out.append("<id>").append(id).append("</id>");
        }
        return out.append("<success>").append(error == null).append("</success></result>").toString();
    }

    // ---------------------------------------------------------------- XML helpers

    private static List<Element> children(final Element parent) {
        final List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static List<Element> children(final Element parent, final String name) {
        final List<Element> children = new ArrayList<>();
        children(parent).stream().filter(e -> name.equals(e.getLocalName())).forEach(children::add);
        return children;
    }

    private static Element child(final Element parent, final String name) {
        final List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(final Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static String esc(final String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
