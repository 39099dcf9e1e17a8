/*
 * Tests the Pinecone Client component, its health check, suggestion and schema actions, and the
 * FakeInput source against a local PineconeServer that checks the API key. Each test creates its
 * own index on that server. Most tests first upsert the three ROWS vectors through the same Client
 * in UPSERT mode, so later operations read what the component itself wrote. The run helper builds
 * the properties from the fixed key, the index endpoint, the operation and the namespace "books",
 * adds extra name and value pairs, and feeds JSON rows as input records. Results are read from the
 * default branch or the $variables branch.
 */
package org.talend.components.pinecone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.pinecone.PineconeServer;

class PineconeTest {

    /**
     * The only key the server accepts; the health check test uses another value to get a KO.
     */
    private static final String KEY = "pc-key";

    /**
     * Three-dimensional vectors with metadata columns genre and year; "c" at (0.6, 0.8, 0) lies
     * between "a" and "b".
     */
    private static final String ROWS = "[{\"id\":\"a\",\"vector\":[1.0,0.0,0.0],\"genre\":\"poetry\",\"year\":1850},"
            + "{\"id\":\"b\",\"vector\":[0.0,1.0,0.0],\"genre\":\"novel\",\"year\":1900},"
            + "{\"id\":\"c\",\"vector\":[0.6,0.8,0.0],\"genre\":\"novel\",\"year\":1950}]";

    private static PineconeServer server;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        server = new PineconeServer(KEY);
        // the control plane's address is fixed in the code: the host sends it to the stand-in
        System.setProperty("host.http.redirect", "https://api.pinecone.io=" + server.start());
    }

    @AfterAll
    static void stop() {
        server.stop();
        // Clears the redirect so it does not reach other test classes running in the same JVM.
        System.clearProperty("host.http.redirect");
    }

    private Map<String, List<Object>> run(final String endpoint, final String operation, final String json, final String... extra) {
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.datastore.apiKey", KEY,
                "configuration.dataset.indexEndpoint", endpoint, "configuration.dataset.operation", operation,
                "configuration.dataset.namespace", "books"));
        // The extra values are read as name and value pairs, so their count must be even. A later
        // pair can override a default, such as the namespace.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        return host.run("Pinecone/Client", props, host.records(new StringReader(json)));
    }

    private List<Record> records(final Map<String, List<Object>> out) {
        // A missing default branch, as after an upsert, gives an empty list.
        return out.getOrDefault(Host.DEFAULT_BRANCH, List.of()).stream().map(Record.class::cast).collect(Collectors.toList());
    }

    private String withRows(final String name, final String metric) {
        final String endpoint = server.createIndex(name, 3, metric);
        run(endpoint, "UPSERT", ROWS);
        return endpoint;
    }

    @Test
    void upsertSendsTheGroupAtOnceAndCountsIt() {
        final Map<String, List<Object>> out = run(server.createIndex("upsert", 3, "cosine"), "UPSERT", ROWS);
        assertNull(out.get(Host.DEFAULT_BRANCH));
        // Upsert emits no row. Its count, 3 for the three ROWS, is reported on the $variables
        // branch under UPSERTED_COUNT.
        assertEquals(3L, ((Map<?, ?>) out.get("$variables").get(0)).get("UPSERTED_COUNT"));
    }

    @Test
    void queryGivesTheNearestByTheIndexMetric() {
        final String endpoint = withRows("query", "euclidean");
        final List<Record> matches = records(run(endpoint, "QUERY", "[{\"vector\":[0.9,0.1,0.0]}]",
                "configuration.dataset.queryConfig.topK", "2", "configuration.dataset.queryConfig.includeValues", "true"));
        // With euclidean distance from (0.9, 0.1, 0), "a" is about 0.14 away, "c" about 0.76 and
        // "b" about 1.27, so topK 2 gives a, then c.
        assertEquals(List.of("a", "c"), matches.stream().map(r -> r.getString("id")).collect(Collectors.toList()));
        assertEquals("poetry", matches.get(0).getRecord("metadata").getString("genre"));
        assertEquals(3, matches.get(0).getArray(Double.class, "values").size());
        // by id and with a metadata filter
        final List<Record> filtered = records(run(endpoint, "QUERY", "[{\"id\":\"a\"}]", "configuration.dataset.queryConfig.topK", "5",
                "configuration.dataset.filter", "{\"year\":{\"$gte\":1900}}"));
        // Querying by the vector of "a" with year >= 1900 keeps only b and c. "c" comes first,
        // since it is about 0.89 from a while b is about 1.41 away.
        assertEquals(List.of("c", "b"), filtered.stream().map(r -> r.getString("id")).collect(Collectors.toList()));
    }

    @Test
    void fetchTakesOneIdOrAList() {
        final String endpoint = withRows("fetch", "cosine");
        final List<Record> fetched = records(run(endpoint, "FETCH", "[{\"id\":[\"a\",\"c\",\"zz\"]},{\"id\":\"b\"}]"));
        // One input row may carry a list of ids. The unknown id "zz" yields no record, and the
        // results come out as a, c, b.
        assertEquals(List.of("a", "c", "b"), fetched.stream().map(r -> r.getString("id")).collect(Collectors.toList()));
        // fetched.get(1) is "c", whose year is 1950.
        assertEquals(1950, fetched.get(1).getRecord("metadata").getInt("year"));
    }

    @Test
    void updateReplacesValuesAndMergesMetadata() {
        final String endpoint = withRows("update", "cosine");
        assertNull(run(endpoint, "UPDATE", "[{\"id\":\"a\",\"vector\":[0.0,0.0,1.0],\"genre\":\"epic\"}]").get(Host.DEFAULT_BRANCH));
        final Record a = records(run(endpoint, "FETCH", "[{\"id\":\"a\"}]")).get(0);
        assertEquals(List.of(0.0, 0.0, 1.0), List.copyOf(a.getArray(Double.class, "values")));
        assertEquals("epic", a.getRecord("metadata").getString("genre"));
        // The year 1850 survives an update that changed only genre, which shows metadata is merged
        // rather than replaced.
        assertEquals(1850, a.getRecord("metadata").getInt("year"));
    }

    @Test
    void deleteByIdThenAll() {
        final String endpoint = withRows("delete", "cosine");
        run(endpoint, "DELETE", "[{\"id\":[\"a\",\"b\"]}]");
        assertEquals(List.of("c"), records(run(endpoint, "FETCH", "[{\"id\":[\"a\",\"b\",\"c\"]}]")).stream()
                .map(r -> r.getString("id")).collect(Collectors.toList()));
        // With deleteAll the input row needs no id, and everything left in the namespace is
        // removed, so "c" can no longer be fetched.
        run(endpoint, "DELETE", "[{}]", "configuration.dataset.deleteConfig.deleteAll", "true");
        assertTrue(records(run(endpoint, "FETCH", "[{\"id\":\"c\"}]")).isEmpty());
    }

    @Test
    void indexStatsGivesOneRecordPerNamespace() {
        final String endpoint = withRows("stats", "cosine");
        // The vector "x" goes into the namespace "other". The filter on genre novel matches only b
        // and c in "books", so a single record with vectorCount 2 is expected.
        run(endpoint, "UPSERT", "[{\"id\":\"x\",\"vector\":[1,1,1]}]", "configuration.dataset.namespace", "other");
        final List<Record> stats = records(run(endpoint, "GET_INDEX_STATS", "[{}]", "configuration.dataset.filter",
                "{\"genre\":{\"$in\":[\"novel\"]}}"));
        assertEquals(1, stats.size());
        assertEquals("books", stats.get(0).getString("namespace"));
        assertEquals(2L, stats.get(0).getLong("vectorCount"));
        assertEquals(3, stats.get(0).getInt("dimension"));
    }

    @Test
    void anIndexThatDoesNotExistFailsWithPineconesMessage() {
        // Rewriting the path of a real index gives an endpoint on the right server for an index
        // that does not exist.
        final String endpoint = server.createIndex("gone", 3, "cosine").replace("/gone", "/nope");
        final ComponentException e = assertThrows(ComponentException.class, () -> run(endpoint, "FETCH", "[{\"id\":\"a\"}]"));
        // The message carries the HTTP status and the error text from the server.
        assertEquals("Pinecone answered 404 Not Found: error 5 Index 'nope' not found", e.getMessage());
    }

    @Test
    void rowsAreCheckedBeforeAnyCall() {
        final String endpoint = server.createIndex("rules", 3, "cosine");
        // Each case fails with a ComponentException. UPSERT needs a vector, QUERY needs an id or a
        // vector, a filter must parse as JSON, and a BOOLEAN id is refused.
        assertEquals("The input row needs the column 'vector'.", assertThrows(ComponentException.class,
                () -> run(endpoint, "UPSERT", "[{\"id\":\"a\",\"genre\":\"x\"}]")).getMessage());
        assertEquals("The input row needs the column 'id' or 'vector'.", assertThrows(ComponentException.class,
                () -> run(endpoint, "QUERY", "[{\"genre\":\"x\"}]")).getMessage());
        assertEquals("The filter is no JSON: {year", assertThrows(ComponentException.class,
                () -> run(endpoint, "DELETE", "[{\"id\":\"a\"}]", "configuration.dataset.filter", "{year")).getMessage());
        assertTrue(assertThrows(ComponentException.class, () -> run(endpoint, "FETCH", "[{\"id\":true}]")).getMessage()
                .contains("BOOLEAN"));
    }

    @Test
    void healthCheckListsTheIndexesWithTheKey() {
        // The health check reads the key from pineDatastore.apiKey; with a wrong key, its comment
        // holds the server's "Invalid API Key" text.
        final HealthCheckStatus ok = (HealthCheckStatus) host.action("Pinecone", "healthcheck", "ACTION_HEALTH_CHECK",
                Map.of("pineDatastore.apiKey", KEY), null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus());
        final HealthCheckStatus ko = (HealthCheckStatus) host.action("Pinecone", "healthcheck", "ACTION_HEALTH_CHECK",
                Map.of("pineDatastore.apiKey", "wrong"), null);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        assertTrue(ko.getComment().contains("Invalid API Key"));
    }

    @Test
    void indexEndpointSuggestionsNameEachIndex() {
        server.createIndex("suggested", 3, "cosine");
        final SuggestionValues values = (SuggestionValues) host.action("Pinecone", "suggestions", "SUGGEST_INDEX_ENDPOINT",
                Map.of("apiKey", KEY), null);
        // Each suggestion's label is the index name with its status, and its id is the index
        // endpoint on the local server.
        assertTrue(values.getItems().stream().anyMatch(i -> "suggested (Ready)".equals(i.getLabel())
                && i.getId().startsWith("https://127.0.0.1:") && i.getId().endsWith("/index/suggested")));
    }

    @Test
    void namespaceSuggestionsComeFromTheIndexStats() {
        final String endpoint = withRows("namespaces", "cosine");
        final SuggestionValues values = (SuggestionValues) host.action("Pinecone", "suggestions", "SUGGEST_NAMESPACES",
                Map.of("indexHost", endpoint, "apiKey", KEY), null);
        // Only "books" is offered, since that is the one namespace the ROWS were upserted into.
        assertEquals(List.of("books"), values.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
    }

    @Test
    void discoveredSchemaFollowsTheOperation() {
        final Schema query = (Schema) host.action("Pinecone", "schema_extended", "Client", Map.of("configuration.dataset.operation", "QUERY"), null);
        // QUERY declares score, id, metadata and values in that order, while UPSERT declares no
        // output columns, matching its empty default branch.
        assertEquals(List.of("score", "id", "metadata", "values"),
                query.getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList()));
        final Schema upsert = (Schema) host.action("Pinecone", "schema_extended", "Client", Map.of("configuration.dataset.operation", "UPSERT"), null);
        assertTrue(upsert.getEntries().isEmpty());
    }

    @Test
    void fakeInputGivesNoRecord() {
        // FakeInput needs only the API key and puts nothing on the default branch.
        assertTrue(records(host.run("Pinecone/FakeInput", Map.of("configuration.dataset.datastore.apiKey", KEY), null)).isEmpty());
    }
}
