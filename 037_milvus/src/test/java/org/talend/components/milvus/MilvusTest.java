/*
 * Tests the Milvus components against a MilvusServer started once for the class with the token
 * root:Milvus. Before the tests run, start uses the Milvus v2 client to create two collections of
 * the same shape, movies and shelf. Each test builds its properties with dataset, then writes
 * through Milvus/Output via output, reads through Milvus/Input via input, or calls the health
 * check, suggestion and schema actions on the Host. movies is filled by
 * outputWritesAndInputQueries and shelf by inputSearchesByDistance, and the assertions of each
 * depend on the rows it writes itself.
 */
package org.talend.components.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.DataType;
import io.milvus.v2.common.IndexParam;
import io.milvus.v2.service.collection.request.AddFieldReq;
import io.milvus.v2.service.collection.request.CreateCollectionReq;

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

import servers.milvus.MilvusServer;

class MilvusTest {

    /**
     * Started in start and stopped in stop; endpoint holds the URI that its start call returned.
     */
    private static MilvusServer server;

    private static String endpoint;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        // The constructor's argument is the token the tests send later; the wrong-token check in
        // actions depends on it.
        server = new MilvusServer("root:Milvus");
        endpoint = server.start();
        // a collection of movies: key id, title (label movie_title in the flow), a 3-dim vector, dynamic fields on
        final MilvusClientV2 client = new MilvusClientV2(ConnectConfig.builder().uri(endpoint).token("root:Milvus").build());
        create(client, "movies");
        create(client, "shelf");
        client.close();
    }

    private static void create(final MilvusClientV2 client, final String name) {
        // Dynamic fields are on, so fields beyond the three declared ones can be stored. The key
        // id is Int64 with autoID off, so written records must carry their own ids.
        final CreateCollectionReq.CollectionSchema schema = CreateCollectionReq.CollectionSchema.builder().enableDynamicField(true).build();
        schema.addField(AddFieldReq.builder().fieldName("id").dataType(DataType.Int64).isPrimaryKey(true).autoID(false).build());
        schema.addField(AddFieldReq.builder().fieldName("title").dataType(DataType.VarChar).maxLength(64).build());
        // A 3-dimension float vector, so every written vector needs exactly three numbers; the L2
        // index on it gives the distances the search test ranks by.
        schema.addField(AddFieldReq.builder().fieldName("vector").dataType(DataType.FloatVector).dimension(3).build());
        client.createCollection(CreateCollectionReq.builder().collectionName(name).collectionSchema(schema)
                .indexParams(List.of(IndexParam.builder().fieldName("vector").metricType(IndexParam.MetricType.L2).build())).build());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static Map<String, String> dataset(final String collection) {
        final Map<String, String> p = new HashMap<>();
        p.put("configuration.dataset.datastore.endpoint", endpoint);
        p.put("configuration.dataset.datastore.token", "root:Milvus");
        p.put("configuration.dataset.collectionName", collection);
        // Each row is the label, the name in the collection, the key flag and the studio type id,
        // matching the fields of SchemaInfo. The flow label movie_title maps to the collection
        // field title, and id_Long is needed because the test ids exceed the int range.
        String[][] columns = { { "id", "id", "true", "id_Long" }, { "movie_title", "title", "false", "id_String" },
                { "vector", "vector", "false", "id_List" } };
        for (int i = 0; i < columns.length; i++) {
            p.put("configuration.dataset.schema[" + i + "].label", columns[i][0]);
            p.put("configuration.dataset.schema[" + i + "].originalDbColumnName", columns[i][1]);
            p.put("configuration.dataset.schema[" + i + "].key", columns[i][2]);
            p.put("configuration.dataset.schema[" + i + "].talendType", columns[i][3]);
        }
        return p;
    }

    private List<Record> records(final String json) {
        return host.records(new StringReader(json));
    }

    private List<Record> input(final Map<String, String> props) {
        // Only the default branch is kept, empty if the job emitted nothing, and each item is cast
        // to Record.
        return host.run("Milvus/Input", props, List.of()).getOrDefault(Host.DEFAULT_BRANCH, List.of()).stream()
                .map(Record.class::cast).collect(Collectors.toList());
    }

    private void output(final String collection, final String operation, final String json) {
        final Map<String, String> p = dataset(collection);
        p.put("configuration.operation", operation);
        // The output emits nothing downstream, so a non-empty result map fails the test.
        assertTrue(host.run("Milvus/Output", p, records(json)).isEmpty());
    }

    @Test
    void outputWritesAndInputQueries() {
        // 5000000001 and 5000000002 exceed Integer.MAX_VALUE (2147483647), so they only round-trip
        // as longs, while id 3 fits in an int.
        output("movies", "INSERT", "[{\"id\":5000000001,\"movie_title\":\"Alien\",\"vector\":[0.1,0.2,0.3]},"
                + "{\"id\":5000000002,\"movie_title\":\"Brazil\",\"vector\":[0.5,0.5,0.5]},"
                + "{\"id\":3,\"movie_title\":\"Casablanca\",\"vector\":[0.9,0.8,0.7]}]");
        // Upsert on the existing key 5000000002 replaces its title, so the query sees Brazil
        // (1985) rather than Brazil.
        output("movies", "UPSERT", "[{\"id\":5000000002,\"movie_title\":\"Brazil (1985)\",\"vector\":[0.5,0.5,0.5]}]");
        // Delete matches on the key column, so only id 3 is removed even though its other values
        // are sent too.
        output("movies", "DELETE", "[{\"id\":3,\"movie_title\":\"Casablanca\",\"vector\":[0.9,0.8,0.7]}]");

        final Map<String, String> query = dataset("movies");
        query.put("configuration.inputOperation", "QUERY");
        query.put("configuration.filter", "id >= 1");
        final List<Record> rows = input(query);
        // Titles are sorted before comparing because the query's result order is not asserted.
        assertEquals(List.of("Alien", "Brazil (1985)"), rows.stream().map(r -> r.getString("movie_title")).sorted().collect(Collectors.toList()));
        final Record alien = rows.stream().filter(r -> r.getLong("id") == 5000000001L).findFirst().get();
        // The vector comes back as an array whose element schema is FLOAT and which holds the
        // three written numbers.
        assertEquals(Schema.Type.FLOAT, alien.getSchema().getEntry("vector").getElementSchema().getType());
        assertEquals(3, alien.getArray(Float.class, "vector").size());
    }

    @Test
    void inputSearchesByDistance() {
        output("shelf", "INSERT", "[{\"id\":5000000011,\"movie_title\":\"Near\",\"vector\":[0.1,0.2,0.3]},"
                + "{\"id\":5000000012,\"movie_title\":\"Middle\",\"vector\":[0.4,0.4,0.4]},"
                + "{\"id\":5000000013,\"movie_title\":\"Far\",\"vector\":[0.9,0.9,0.9]}]");
        final Map<String, String> search = dataset("shelf");
        search.put("configuration.inputOperation", "SEARCH");
        // Squared L2 distances from this vector are 0.0025 to Near, 0.1225 to Middle and 1.4225 to
        // Far, so a limit of 2 returns Near and then Middle, in order of distance.
        search.put("configuration.data", "[0.1,0.25,0.3]");
        search.put("configuration.limit", "2");
        search.put("configuration.loadCollection", "true");
        assertEquals(List.of("Near", "Middle"), input(search).stream().map(r -> r.getString("movie_title")).collect(Collectors.toList()));

        // a list of vectors gives top-K per vector; a filter narrows the candidates
        search.put("configuration.data", "[[0.1,0.2,0.3],[0.9,0.9,0.9]]");
        search.put("configuration.limit", "1");
        // One hit per query vector, listed in the order of the vectors: the first vector equals
        // Near's and the second equals Far's.
        assertEquals(List.of("Near", "Far"), input(search).stream().map(r -> r.getString("movie_title")).collect(Collectors.toList()));
        search.put("configuration.filter", "title != \"Near\"");
        // With Near filtered out, the closest to the first vector is Middle (squared distance 0.14
        // against 1.49 for Far), while Far stays the answer for the second vector.
        assertEquals(List.of("Middle", "Far"), input(search).stream().map(r -> r.getString("movie_title")).collect(Collectors.toList()));

        // bad vectors and a collection that does not exist fail the job
        search.put("configuration.data", "[0.1, oops");
        final ComponentException bad = assertThrows(ComponentException.class, () -> input(search));
        // Malformed vector text fails with a ComponentException whose message says it is not a
        // valid JSON array.
        assertTrue(bad.getMessage().contains("not a valid JSON array"), bad.getMessage());
        search.put("configuration.data", "[null]");
        // A well-formed array holding null is also rejected with a ComponentException.
        assertThrows(ComponentException.class, () -> input(search));
        final Map<String, String> missing = dataset("nowhere");
        missing.put("configuration.inputOperation", "QUERY");
        // A missing collection is only asserted as a RuntimeException whose message contains
        // collection not found.
        final RuntimeException notFound = assertThrows(RuntimeException.class, () -> input(missing));
        assertTrue(notFound.getMessage().contains("collection not found"), notFound.getMessage());
    }

    @Test
    void deleteNeedsAKeyColumn() {
        final Map<String, String> p = dataset("shelf");
        p.put("configuration.operation", "DELETE");
        // Clearing the only key flag leaves the schema without a key column, which DELETE
        // requires.
        p.put("configuration.dataset.schema[0].key", "false");
        final ComponentException e = assertThrows(ComponentException.class,
                () -> host.run("Milvus/Output", p, records("[{\"id\":5000000011}]")));
        assertTrue(e.getMessage().contains("key"), e.getMessage());
    }

    @Test
    void actions() {
        final Map<String, String> store = new HashMap<>();
        store.put("dataStore.endpoint", endpoint);
        store.put("dataStore.token", "root:Milvus");
        // The health check reads dataStore-prefixed keys; the same endpoint with a wrong password
        // gives KO and a comment that starts with the wrong-credentials text.
        final HealthCheckStatus ok = (HealthCheckStatus) host.action("Milvus", "healthcheck", "Milvus_Check_Connection", store, null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus());
        store.put("dataStore.token", "root:wrong");
        final HealthCheckStatus denied = (HealthCheckStatus) host.action("Milvus", "healthcheck", "Milvus_Check_Connection", store, null);
        assertEquals(HealthCheckStatus.Status.KO, denied.getStatus());
        assertTrue(denied.getComment().startsWith("Connection failed, wrong credentials"), denied.getComment());
        store.put("dataStore.token", "root:Milvus");

        final Map<String, String> dbs = Map.of("endpoint", endpoint, "token", "root:Milvus");
        // The database suggestion takes a bare endpoint and token, the two parameters declared by
        // the datastore's Suggestable; the server lists only default.
        assertEquals(List.of("default"), ids(host.action("Milvus", "suggestions", "ACTION_SUGGESTION_DATABASE", dbs, null)));
        final Map<String, String> datastore = new HashMap<>();
        datastore.put("datastore.endpoint", endpoint);
        datastore.put("datastore.token", "root:Milvus");
        // Collection suggestions read datastore-prefixed keys and list the two collections that
        // start created, in that order.
        assertEquals(List.of("movies", "shelf"), ids(host.action("Milvus", "suggestions", "ACTION_SUGGESTION_COLLECTIONS", datastore, null)));
        datastore.put("collectionName", "shelf");
        // Adding collectionName lets the partition suggestion list the partitions of shelf, here
        // only _default.
        assertEquals(List.of("_default"), ids(host.action("Milvus", "suggestions", "ACTION_SUGGESTION_PARTITION", datastore, null)));

        final Map<String, String> dataset = new HashMap<>();
        dataset.put("dataset.datastore.endpoint", endpoint);
        dataset.put("dataset.datastore.token", "root:Milvus");
        dataset.put("dataset.collectionName", "movies");
        // Discovery names the collection's fields, not the flow labels. It maps Int64 to LONG,
        // VarChar to STRING and the float vector to ARRAY.
        final Schema schema = (Schema) host.action("Milvus", "schema", "DISCOVER_SCHEMA", dataset, null);
        assertEquals(List.of("id:LONG", "title:STRING", "vector:ARRAY"), schema.getEntries().stream()
                .map(e -> e.getName() + ":" + e.getType()).collect(Collectors.toList()));
    }

    /**
     * Suggestion ids, in the order the action returned them.
     */
    private static List<String> ids(final Object suggestions) {
        return ((SuggestionValues) suggestions).getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList());
    }
}
