/*
 * Runs the connector's actions through an in-process Host against a fake Salesforce server that is
 * started once for the whole class. props builds a Basic connection under any configuration prefix
 * and lets each test add or override keys. The tests cover health checks (Basic, JWT, and JWT
 * through an authenticating proxy), module suggestions, schema discovery from a module or a query,
 * output branch schemas, and update and field-list actions. The server's user password "pwTOKEN"
 * equals password "pw" plus security key "TOKEN", which matches how the service joins the two.
 */
package org.talend.components.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import com.sun.net.httpserver.HttpServer;

import servers.salesforce.SalesforceServer;

class SalesforceActionsTest {

    /**
     * Shared by every test; started before the first and stopped after the last.
     */
    private static SalesforceServer server;

    /**
     * Root URL of the fake server; the JWT endpoint is built from it.
     */
    private static String base;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        // The registered password must equal the password plus the security key that props sends.
        server = new SalesforceServer().user("dev@example.com", "pwTOKEN");
        base = server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Basic connection options under the prefix, then the extra key/value pairs. */
    private static Map<String, String> props(final String prefix, final String... extra) {
        // The immutable Map.of is copied into a HashMap so the extra pairs can add keys or
        // overwrite defaults.
        final Map<String, String> props = new HashMap<>(Map.of(prefix + ".authType", "Basic", prefix + ".endpointConfig.endpoint",
                server.loginUrl(), prefix + ".basicConnection.userName", "dev@example.com", prefix + ".basicConnection.password", "pw",
                prefix + ".basicConnection.securityKey", "TOKEN"));
        // Extra arguments are read as key/value pairs; an odd count fails on the missing value.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        return props;
    }

    private Object action(final String type, final String name, final Map<String, String> props) {
        return host.action("Salesforce", type, name, props, null);
    }

    private static String names(final Object schema) {
        // Renders a schema as "name:TYPE" entries in order, so one string comparison checks both
        // names and types.
        return ((Schema) schema).getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.joining(","));
    }

    @Test
    void healthCheckBasicAndJwt(@TempDir final Path dir) throws Exception {
        final String cc = "datastore.connectionConfig";
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) action("healthcheck", "ACTION_HEALTH_CHECK", props(cc))).getStatus());
        // Swapping the key to "OLD" makes the password "pwOLD", so the login fails and the
        // server's fault text reaches the comment.
        final HealthCheckStatus wrong = (HealthCheckStatus) action("healthcheck", "ACTION_HEALTH_CHECK",
                props(cc, cc + ".basicConnection.securityKey", "OLD"));
        assertEquals(HealthCheckStatus.Status.KO, wrong.getStatus());
        assertTrue(wrong.getComment().contains("Invalid username"), wrong.getComment());

        final Path keyStore = dir.resolve("jwt.p12");
        // Uses the running JDK's keytool to create a PKCS12 store with an RSA key pair under alias
        // "sf", so the JWT path has a real private key to sign with.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "sf", "-keyalg", "RSA", "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // No authType is given, so the health check takes the service's non-Basic branch, and the
        // token is posted to base + "/services/oauth2/token".
        final Map<String, String> jwt = Map.of(cc + ".endpointConfig.endpoint", base + "/services/oauth2",
                cc + ".jwtAuthProperties.subject", "dev@example.com", cc + ".jwtAuthProperties.keyStore", keyStore.toString(),
                cc + ".jwtAuthProperties.keyStorePassword", "changeit", cc + ".jwtAuthProperties.certificateAlias", "sf");
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) action("healthcheck", "ACTION_HEALTH_CHECK", jwt)).getStatus());

        // the same through a proxy that asks for credentials (it forwards to the URL of each request)
        final String expected = "Basic " + Base64.getEncoder().encodeToString("px:px-pw".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; the chosen port is read back below.
        final HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // The request body is drained before anything else, so it is consumed even when the
            // request is rejected.
            final byte[] body = exchange.getRequestBody().readAllBytes();
            // A 407 here means the credentials did not arrive preemptively, which would fail both
            // the token POST and the SOAP calls.
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            // Proxy requests carry an absolute URI, so it becomes the target URL. NO_PROXY keeps
            // the forward from looping back into this proxy.
            final HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            target.setRequestMethod(exchange.getRequestMethod());
            // Only the headers the fake server needs are forwarded.
            List.of("Content-Type", "SOAPAction").forEach(name -> target.setRequestProperty(name, exchange.getRequestHeaders().getFirst(name)));
            target.setDoOutput(true);
            target.getOutputStream().write(body);
            final int status = target.getResponseCode();
            final byte[] reply = (status < 400 ? target.getInputStream() : target.getErrorStream()).readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", target.getContentType());
            // A length of -1 tells the server there is no response body.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        proxy.start();
        try {
            final Map<String, String> proxied = new HashMap<>(jwt);
            proxied.putAll(Map.of(cc + ".useProxy", "true", cc + ".proxyProperties.host", "127.0.0.1", cc + ".proxyProperties.port",
                    String.valueOf(proxy.getAddress().getPort()), cc + ".proxyProperties.userName", "px", cc + ".proxyProperties.password",
                    "px-pw"));
            final HealthCheckStatus status = (HealthCheckStatus) action("healthcheck", "ACTION_HEALTH_CHECK", proxied);
            assertEquals(HealthCheckStatus.Status.OK, status.getStatus(), status.getComment());
        } finally {
            // Stops at once, with no grace period for open exchanges.
            proxy.stop(0);
        }
    }

    @Test
    void loadModules() {
        final SuggestionValues values = (SuggestionValues) action("suggestions", "loadSalesforceModules",
                props("moduleDataSet.connectionConfig"));
        // The fake server offers exactly these modules, in this order.
        assertEquals(List.of("Account", "Contact"), values.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
    }

    @Test
    void discoverModuleSchema() {
        final Schema schema = (Schema) action("schema", "SFDataset", props("dataset.datastore.connectionConfig", "dataset.moduleName",
                "Account"));
        // Field order follows the module description.
        assertTrue(names(schema).startsWith("Id:STRING,CreatedDate:DATETIME,Name:STRING,"), names(schema));
        // Since__c is a date field, so it carries the date-only pattern.
        assertEquals("yyyy-MM-dd", schema.getEntry("Since__c").getProp("field.pattern"));
        assertEquals(Schema.Type.INT, schema.getEntry("NumberOfEmployees").getType());
    }

    @Test
    void discoverInputSchemaFromQuery() {
        final String cc = "configuration.dataset.datastore.connectionConfig";
        // Shows the relationship walk ("Account.AnnualRevenue" typed from Account) and an aliased
        // function that gives a STRING column.
        assertEquals("LastName:STRING,Account_AnnualRevenue:DOUBLE,total:STRING", names(action("schema_extended", "SFDataset", props(cc,
                "configuration.manualQuery", "true", "configuration.queryConfig.query",
                "SELECT LastName, Account.AnnualRevenue, COUNT(Id) total FROM Contact"))));
        // The bracketed sub-query has no alias, so it takes the counter name expr0.
        assertEquals("Name:STRING,expr0:STRING", names(action("schema_extended", "SFDataset", props(cc, "configuration.manualQuery", "true",
                "configuration.queryConfig.query", "SELECT Name, (SELECT LastName FROM Contacts) FROM Account"))));
        // Without a manual query the schema comes from the named module.
        assertTrue(names(action("schema_extended", "SFDataset", props(cc, "configuration.dataset.moduleName", "Contact")))
                .contains("AccountId:STRING"));
    }

    @Test
    void discoverOutputSchemas() {
        final String cc = "configuration.dataset.datastore.connectionConfig";
        // Upsert with id retrieval on the MAIN branch adds the id and status columns.
        assertEquals("salesforce_id:STRING,salesforce_upsert_status:STRING", names(action("schema_extended", "Output", props(cc,
                "configuration.outputAction", "UPSERT", "configuration.batchMode", "false", "configuration.retrieveInsertId", "true",
                "branch", "MAIN"))));
        // Lowercase "main" with no output action yields an empty schema.
        assertEquals("", names(action("schema_extended", "Output", props(cc, "configuration.retrieveInsertId", "true", "branch", "main"))));
        assertEquals("errorCode:STRING,errorFields:STRING,errorMessage:STRING",
                names(action("schema_extended", "Output", props(cc, "branch", "REJECT"))));
        assertTrue(names(action("schema_extended", "Output", props(cc, "configuration.dataset.moduleName", "Account", "branch", "other")))
                .startsWith("Id:STRING"));
        final String bulk = "configuration.bulkExecConfig.";
        // The bulk upsert key column comes first, followed by the id and created columns.
        assertEquals("UpsertColumnValue:STRING,salesforce_id:STRING,salesforce_created:STRING", names(action("schema_extended",
                "OutputBulkExec", Map.of(bulk + "outputAction", "UPSERT", bulk + "outputUpsertKey", "true", bulk + "upsertKeyColumn", "ExtId__c",
                        "branch", "MAIN"))));
        assertEquals("error:STRING", names(action("schema_extended", "BulkExec", Map.of("configuration.outputAction", "UPSERT",
                "configuration.outputUpsertKey", "true", "configuration.upsertKeyColumn", "ExtId__c",
                "configuration.dataset.schema[0].label", "ExtId__c", "branch", "REJECT"))));
        assertEquals("ServerTimeStamp:DATETIME", names(action("schema", "GetServerTimestampSchema", Map.of())));
    }

    @Test
    void updatesAndFieldList() {
        // The query is rebuilt from the schema labels, replacing "old". The regex pulls the query
        // value out of the JSON form.
        assertEquals("SELECT Id, Name FROM Account", host.toJson(action("update", "GUESS_QUERY", Map.of("soqlConfig.query", "old",
                "dataset.moduleName", "Account", "dataset.schema[0].label", "Id", "dataset.schema[1].label", "Name")))
                .replaceAll(".*\"query\":\"([^\"]*)\".*", "$1"));
        // A Basic connection defaults to the SOAP URL, while the default with no auth type points
        // at the OAuth path.
        assertTrue(host.toJson(action("update", "ACTION_DEFAULT_URL", Map.of("connectionConfig.authType", "Basic")))
                .contains("/services/Soap/u/64.0"));
        assertTrue(host.toJson(action("update", "ACTION_DEFAULT_URL", Map.of())).contains("/services/oauth2"));
        // Labels come back in schema index order.
        final SuggestionValues fields = (SuggestionValues) action("suggestions", "GET_FIELDS_LIST", Map.of("schemaInfos[0].label", "Id",
                "schemaInfos[1].label", "Name"));
        assertEquals(List.of("Id", "Name"), fields.getItems().stream().map(SuggestionValues.Item::getLabel).collect(Collectors.toList()));
    }
}
