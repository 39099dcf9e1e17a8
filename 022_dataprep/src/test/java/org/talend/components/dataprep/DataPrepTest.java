/*
 * Exercises the Run component and its service actions against a local server that plays backend,
 * sign-in and vault together and publishes the demo preparations, with a local OData server for
 * the lookup that version v1 joins. The tests cover replaying preparations by identifier, by
 * version and by path and version name, error messages, the health check, suggestions, schema
 * discovery, dynamic dependencies and the migration of old configurations. The tests also call the
 * pipeline graph builder and the config decryptor directly. One Host and both servers are shared
 * by every test, and they are started once and stopped after all tests.
 */
package org.talend.components.dataprep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.dataprep.preparation.ConfigDecryptor;
import org.talend.components.dataprep.preparation.graph.GraphException;
import org.talend.components.dataprep.preparation.graph.PipelineGraph;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.dataprep.DataprepDemo;
import servers.dataprep.DataprepServer;
import servers.odata.ODataServer;

/**
 * The DataPrep family against the backend / sign-in / vault stand-in serving the demo preparation, whose version v1
 * joins the Products of the OData service.
 */
class DataPrepTest {

    private static final Host HOST = new Host();

    private static final ODataServer ODATA = new ODataServer();

    private static DataprepServer server;

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // The OData server starts first because its URL goes into the published demo, so the v1
        // lookup reads from it. The demo server knows one tenant, one token and one user.
        server = DataprepDemo.publish(new DataprepServer("tenant-1", "pat-1").user("alice", "secret"), ODATA.start());
        base = server.start();
    }

    @AfterAll
    static void stop() {
        // Both servers are stopped, the one that was started last first.
        server.stop();
        ODATA.stop();
    }

    /**
     * Builds datastore options under any prefix, since run config, health check and suggestions
     * each expect a different path. The CUSTOM endpoint points the API, sign-in and vault URLs all
     * at the local server. Both token and password credentials are filled in, and authType decides
     * which one is used.
     */
    private static Map<String, String> store(final String prefix, final String authType) {
        final Map<String, String> props = new HashMap<>();
        props.put(prefix + "endpoint", "CUSTOM");
        props.put(prefix + "endpointURL", base);
        props.put(prefix + "iamEndpoint", base);
        props.put(prefix + "vaultEndPoint", base);
        props.put(prefix + "authType", authType);
        props.put(prefix + "patAuthentication.pat", "pat-1");
        props.put(prefix + "passwordAuthentication.username", "alice");
        props.put(prefix + "passwordAuthentication.password", "secret");
        return props;
    }

    /**
     * The datastore sits under "configuration.dataStore." and the version is left out when null.
     */
    private static Map<String, String> config(final String authType, final String preparation, final String version) {
        final Map<String, String> props = store("configuration.dataStore.", authType);
        props.put("configuration.preparationIdentifier", preparation);
        if (version != null) {
            props.put("configuration.version", version);
        }
        return props;
    }

    /**
     * Feeds the JSON array as input records and renders each output row as
     * name|city|coalesce_columns.
     */
    private static List<String> run(final Map<String, String> props, final String input) {
        return HOST.run("DataPrep/Run", props, HOST.records(new StringReader(input))).get(Host.DEFAULT_BRANCH).stream()
                .map(Record.class::cast)
                .map(r -> r.getString("name") + "|" + r.getString("city") + "|" + r.getString("coalesce_columns"))
                .collect(Collectors.toList());
    }

    /**
     * Renders each suggestion as "id=label".
     */
    private static List<String> suggestions(final String name, final Map<String, String> props) {
        return ((SuggestionValues) HOST.action("DataPrep", "suggestions", name, props, null)).getItems().stream()
                .map(i -> i.getId() + "=" + i.getLabel()).collect(Collectors.toList());
    }

    @Test
    void runReplaysTheDecryptedPreparation() {
        // HEAD: row ids, row 2 deleted, "Paris" -> "Paname" (both vault-encrypted), first non-empty of nick/name
        assertEquals(List.of("Ann|Paname|Ann", "Cy|Lyon, not Paname|C"), run(config("BASIC", DataprepDemo.PREPARATION_ID, null),
                "[{\"name\":\"Ann\",\"nick\":\"\",\"city\":\"Paris\"},{\"name\":\"Bob\",\"nick\":\"B\",\"city\":\"Rome\"},"
                        + "{\"name\":\"Cy\",\"nick\":\"C\",\"city\":\"Lyon, not Paris\"}]"));
    }

    @Test
    void runJoinsALookupOfAnotherPlugin() {
        // v1: "Paris" -> "Paname", then the Price of the product of that Name, read by 042's OData/Input (installed plugin)
        final List<Object> out = HOST.run("DataPrep/Run", config("PAT", DataprepDemo.PREPARATION_ID, "v-1"), HOST.records(new StringReader(
                "[{\"name\":\"Ann\",\"city\":\"Paris\",\"product\":\"Milk\"},{\"name\":\"Bob\",\"city\":\"Rome\",\"product\":\"Tea\"}]")))
                .get(Host.DEFAULT_BRANCH);
        // Milk has a Price of 1.2 in the OData service. Tea has none, so Price stays null.
        assertEquals(List.of("Ann|Paname|Milk|1.2", "Bob|Rome|Tea|null"), out.stream().map(Record.class::cast)
                .map(r -> r.getString("name") + "|" + r.getString("city") + "|" + r.getString("product") + "|" + r.get(Object.class, "Price"))
                .collect(Collectors.toList()));
    }

    @Test
    void runsASemanticStepWithTheServedDictionary() {
        final Map<String, String> props = config("PAT", DataprepDemo.SEMANTIC_PREPARATION_ID, null);
        // Turns on the served dictionary, which the semantic step needs to know the tenant's CITY
        // values.
        props.put("configuration.dataStore.dictionary", "true");
        // a city that is no CITY of the tenant's dictionary is cleared
        assertEquals(List.of("Ann|Paris|null", "Bob||null"),
                run(props, "[{\"name\":\"Ann\",\"city\":\"Paris\"},{\"name\":\"Bob\",\"city\":\"Atlantis\"}]"));
    }

    @Test
    void runSelectsThePreparationByPathAndVersionName() {
        final Map<String, String> props = config("PAT", "", null);
        props.put("configuration.useDynamicSelection", "true");
        props.put("configuration.dynamicPreparation.path", "/home/customers");
        props.put("configuration.dynamicPreparation.version", "v9");
        final ComponentException noVersion = assertThrows(ComponentException.class, () -> run(props, "[{\"name\":\"Ann\"}]"));
        // The error lists the existing version names newest first, the same order Version sorts
        // in.
        assertEquals("Preparation '/home/customers' has no version 'v9'; versions: v2,v1", noVersion.getMessage());
        props.put("configuration.dynamicPreparation.path", "/home/nothing");
        assertEquals("No preparation was found at '/home/nothing'.",
                assertThrows(ComponentException.class, () -> run(props, "[{\"name\":\"Ann\"}]")).getMessage());
    }

    @Test
    void runFailsOnValuesTheVaultCannotDecrypt() {
        // Registers one more preparation whose only step, a ReplaceOnValue, carries a value that
        // the vault cannot decrypt.
        server.preparation("prep-bad", "bad", "home", "Alice", 1L, Json.createReader(new StringReader(
                "{\"pipeline\":{\"components\":[{\"id\":\"c1\",\"plugin\":\"processing\",\"family\":\"ProcessingFunctions\","
                        + "\"name\":\"ReplaceOnValue\",\"properties\":{\"configuration\":{\"scope\":\"COLUMN\","
                        + "\"value\":\"vault:v1:AAAAAAAAAAAAAAAAAAAAAAAAAAAA\"}}}],\"pipelineGraph\":{\"edges\":[]}}}")).readObject(),
                Json.createObjectBuilder().build());
        // The run fails even though the input is empty, so the value is decrypted before any
        // record flows.
        final ComponentException error = assertThrows(ComponentException.class, () -> run(config("PAT", "prep-bad", "HEAD"), "[]"));
        assertTrue(error.getMessage().startsWith("The vault could not decrypt a value:"), error.getMessage());
    }

    @Test
    void healthCheck() {
        // The health check reads its datastore under "store.".
        final Map<String, String> props = store("store.", "PAT");
        assertEquals(HealthCheckStatus.Status.OK,
                ((HealthCheckStatus) HOST.action("DataPrep", "healthcheck", "action_health_check", props, null)).getStatus());
        props.put("store.authType", "BASIC");
        props.put("store.passwordAuthentication.password", "wrong");
        final HealthCheckStatus ko = (HealthCheckStatus) HOST.action("DataPrep", "healthcheck", "action_health_check", props, null);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        // A wrong password fails the sign-in step, and the KO comment wraps the login error after
        // "Connection failed: ".
        assertTrue(ko.getComment().startsWith("Connection failed: Login to Dataprep failed:"), ko.getComment());
    }

    @Test
    void suggestPreparations() {
        final List<String> items = suggestions("action_preparationids", store("dataStore.", "BASIC"));
        assertEquals(2, items.size());
        // The label reads "name, 'folder' (author, date) - id". The date part depends on locale,
        // so it is matched with ".+".
        assertTrue(items.get(0).matches("prep-1=customers, '/home' \\(Alice, .+\\) - prep-1"), items.get(0));
    }

    @Test
    void suggestVersions() {
        final Map<String, String> props = store("dataStore.", "PAT");
        props.put("prepId", DataprepDemo.PREPARATION_ID);
        final List<String> items = suggestions("action_versions", props);
        assertEquals(3, items.size());
        assertEquals("HEAD=Current", items.get(0));
        // HEAD always comes first, labelled "Current", and then the versions newest first, each
        // labelled "name (author, date)".
        assertTrue(items.get(1).startsWith("v-2=v2 (Bob, ") && items.get(2).startsWith("v-1=v1 (Alice, "), items.toString());
    }

    @Test
    void suggestDictionaryLastVersion() {
        // Only the endpoint and the token are needed, because this action reads the tenant's
        // latest dictionary version, which is 7 here.
        final Map<String, String> props = Map.of("endpoint", "CUSTOM", "endpointURL", base, "authType", "PAT",
                "patAuthentication.pat", "pat-1");
        assertEquals(List.of("7=7"), suggestions("action_dictionaryLastVersion", props));
    }

    @Test
    void discoverSchema() {
        final Schema schema = (Schema) HOST.action("DataPrep", "schema_extended", "action_DiscoverSchema",
                config("PAT", DataprepDemo.PREPARATION_ID, "v-1"), null);
        // Each entry is name:type:nullable:label. coalesce_columns is added by the preparation
        // after the source columns.
        assertEquals("name:STRING:false:Name nick:STRING:true:Nick city:STRING:false:City since:DATETIME:false:Customer since "
                + "visits:LONG:true:Visits coalesce_columns:STRING:false:coalesce_columns",
                schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType() + ":" + e.isNullable() + ":"
                        + e.getProp("talend.component.label")).collect(Collectors.joining(" ")));
    }

    @Test
    void dynamicDependencies() {
        final Map<String, String> props = config("PAT", "", null);
        props.put("configuration.useDynamicSelection", "true");
        props.put("configuration.dynamicPreparation.path", "/home/customers");
        props.put("configuration.dynamicPreparation.version", "v1");
        // Version v1 joins a lookup read by another plugin, so that plugin is the one dependency.
        assertEquals(List.of(DataprepDemo.LOOKUP_PLUGIN),
                HOST.action("DataPrep", "dynamic_dependencies", "dataprep-dependencies", props, null));
        props.put("configuration.dynamicPreparation.path", "");
        // An empty path selects no preparation, so there are no dependencies.
        assertEquals(List.of(), HOST.action("DataPrep", "dynamic_dependencies", "dataprep-dependencies", props, null));
    }

    @Test
    void migrationAddsBasicAuthentication() {
        // the datastore's handler, at the datastore's path
        final String p = "configuration.dataStore.";
        // Migrating from version 1 adds authType BASIC when none is set, at the datastore's own
        // path, and keeps other options as they are.
        assertEquals(Map.of(p + "endpoint", "EU", p + "authType", "BASIC"), HOST.migrate("DataPrep/Run", 1, Map.of(p + "endpoint", "EU")));
        // An authType that is already set is kept.
        assertEquals("PAT", HOST.migrate("DataPrep/Run", 1, Map.of(p + "authType", "PAT")).get(p + "authType"));
    }

    @Test
    void pipelineGraphRules() throws GraphException {
        final JsonObject c = Json.createObjectBuilder().add("id", "a").build();
        // A single component with no edges is a valid chain of one.
        assertEquals(List.of(c), list(PipelineGraph.build(pipeline("[" + c + "]", "[]"))));
        // With no edges, more than one component cannot be ordered, and the message gives the
        // count.
        assertEquals("Preparation without graph description should not contains several components, instead 2",
                assertThrows(GraphException.class, () -> PipelineGraph.build(pipeline("[{\"id\":\"a\"},{\"id\":\"b\"}]", "[]")))
                        .getMessage());
        // In the cycle a→b→a every component is a target, so no first element exists.
        assertEquals("Pipeline graph without first element (cycle detect)", assertThrows(GraphException.class,
                () -> PipelineGraph.build(pipeline("[{\"id\":\"a\"},{\"id\":\"b\"}]",
                        "[{\"source\":\"a\",\"target\":\"b\"},{\"source\":\"b\",\"target\":\"a\"}]"))).getMessage());
        // An edge naming a component that is not in the list is rejected with that component's id.
        assertEquals("Component 'z' in graph is absent from components", assertThrows(GraphException.class,
                () -> PipelineGraph.build(pipeline("[{\"id\":\"a\"}]", "[{\"source\":\"a\",\"target\":\"z\"}]"))).getMessage());
    }

    @Test
    void decryptorKeepsEmptyAndDecryptsNestedJson() {
        // The fake vault turns every "vault:" string into "clear". The empty string is kept,
        // arrays are walked, and a string holding JSON is parsed, decrypted inside and written
        // back as a string.
        final JsonObject clear = new ConfigDecryptor(s -> s.startsWith("vault:") ? "clear" : s).decrypt(Json.createReader(
                new StringReader("{\"a\":\"\",\"b\":[\"vault:x\",1],\"c\":\"{\\\"d\\\":\\\"vault:y\\\"}\"}")).readObject());
        assertEquals("{\"a\":\"\",\"b\":[\"clear\",1],\"c\":\"{\\\"d\\\":\\\"clear\\\"}\"}", clear.toString());
    }

    /**
     * Wraps the components and edges the way PipelineGraph.build expects a pipeline object.
     */
    private static JsonObject pipeline(final String components, final String edges) {
        return Json.createReader(new StringReader("{\"components\":" + components + ",\"pipelineGraph\":{\"edges\":" + edges + "}}"))
                .readObject();
    }

    /**
     * Copies the graph's iteration order into a list so it can be compared.
     */
    private static List<JsonObject> list(final Iterable<JsonObject> graph) {
        final List<JsonObject> out = new java.util.ArrayList<>();
        graph.forEach(out::add);
        return out;
    }
}
