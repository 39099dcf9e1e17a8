/*
 * Integration tests for the semantic search processor, run through the component host against a
 * Milvus server started once for the class. start seeds three collections. Two are dense
 * collections with three-dimensional vectors that differ in id type and metric. The third, notes,
 * has a sparse vector that a BM25 function builds from its text. Each test builds a configuration
 * map with config, adds filters or a minimum score, and feeds JSON queries to run, which flattens
 * the emitted records of each branch into strings so whole outputs can be compared in one
 * assertion.
 */
package org.talend.components.semanticmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.milvus.common.clientenum.FunctionType;
import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.DataType;
import io.milvus.v2.common.IndexParam;
import io.milvus.v2.service.collection.request.AddFieldReq;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.vector.request.InsertReq;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.semanticmatch.utils.MilvusVectorInsertUtils;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

import servers.milvus.MilvusServer;

class SemanticMatchTest {

    /**
     * Shared by every test: started in start and stopped in stop, so all tests search the same
     * seeded collections.
     */
    private static MilvusServer server;

    /**
     * Address returned by server.start; config passes it so each component run connects to this
     * server.
     */
    private static String uri;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        // The same credential string is given to the server, the setup client and every test
        // configuration.
        server = new MilvusServer("root:Milvus");
        uri = server.start();
        final MilvusClientV2 client = new MilvusClientV2(ConnectConfig.builder().uri(uri).token("root:Milvus").build());
        // Three rows reused for both dense collections; their vectors make scores easy to trace,
        // e.g. for the query [0.9,0.1,0] red apple [1,0,0] is the closest and blue car [0,0,1] the
        // farthest.
        final String rows = "[{\"text\":\"red apple\",\"metadata\":{\"kind\":\"fruit\",\"year\":2020},\"vector\":[1,0,0]},"
                + "{\"text\":\"green pear\",\"metadata\":{\"kind\":\"fruit\",\"year\":2023},\"vector\":[0.8,0.6,0]},"
                + "{\"text\":\"blue car\",\"metadata\":{\"kind\":\"vehicle\",\"year\":2021},\"vector\":[0,0,1]}]";
        // langchain4j path: VarChar id (<= 36), JSON metadata, float vectors, COSINE
        collection(client, "fruits", DataType.VarChar, "COSINE", rows, "a");
        // SDK path: Int64 id, L2
        collection(client, "fruits_l2", DataType.Int64, "L2", rows, "1");
        // BM25 path: text turned into a sparse vector by a BM25 function
        final CreateCollectionReq.CollectionSchema schema = CreateCollectionReq.CollectionSchema.builder().build();
        // autoID lets Milvus assign ids, so the rows inserted below carry only their text.
        schema.addField(AddFieldReq.builder().fieldName("id").dataType(DataType.Int64).isPrimaryKey(true).autoID(true).build());
        // enableAnalyzer tokenizes the text, which the BM25 function needs as its input field.
        schema.addField(AddFieldReq.builder().fieldName("text").dataType(DataType.VarChar).maxLength(200).enableAnalyzer(true).build());
        schema.addField(AddFieldReq.builder().fieldName("vector").dataType(DataType.SparseFloatVector).build());
        schema.addFunction(CreateCollectionReq.Function.builder().functionType(FunctionType.BM25).name("bm25")
                .inputFieldNames(List.of("text")).outputFieldNames(List.of("vector")).build());
        // The sparse inverted index with the BM25 metric is what lets a text query be searched
        // against the generated vector.
        client.createCollection(CreateCollectionReq.builder().collectionName("notes").collectionSchema(schema)
                .indexParams(List.of(IndexParam.builder().fieldName("vector").indexType(IndexParam.IndexType.SPARSE_INVERTED_INDEX)
                        .metricType(IndexParam.MetricType.BM25).build())).build());
        // Only text is sent: id comes from autoID and vector from the bm25 function.
        client.insert(InsertReq.builder().collectionName("notes").data(List.of(json("{\"text\":\"It is a sunny day\"}"),
                json("{\"text\":\"rain all day long, rain again\"}"), json("{\"text\":\"the cat sleeps\"}"))).build());
        // The setup client is closed here; the component opens its own connection from the
        // configuration.
        client.close();
    }

    /**
     * Creates a collection with id, text, JSON metadata and a three-dimensional float vector
     * indexed with the given metric, then inserts the rows of the JSON array with ids built from
     * idPrefix and each row's position.
     */
    private static void collection(final MilvusClientV2 client, final String name, final DataType idType, final String metric,
            final String rows, final String idPrefix) {
        final CreateCollectionReq.CollectionSchema schema = CreateCollectionReq.CollectionSchema.builder().build();
        schema.addField(AddFieldReq.builder().fieldName("id").dataType(idType).maxLength(36).isPrimaryKey(true).autoID(false).build());
        schema.addField(AddFieldReq.builder().fieldName("text").dataType(DataType.VarChar).maxLength(200).build());
        schema.addField(AddFieldReq.builder().fieldName("metadata").dataType(DataType.JSON).build());
        schema.addField(AddFieldReq.builder().fieldName("vector").dataType(DataType.FloatVector).dimension(3).build());
        client.createCollection(CreateCollectionReq.builder().collectionName(name).collectionSchema(schema)
                .indexParams(List.of(IndexParam.builder().fieldName("vector").metricType(IndexParam.MetricType.valueOf(metric)).build()))
                .build());
        final List<JsonObject> data = JsonParser.parseString(rows).getAsJsonArray().asList().stream().map(e -> e.getAsJsonObject())
                .collect(Collectors.toList());
        for (int i = 0; i < data.size(); i++) {
            // Ids are the prefix plus the index: prefix "a" gives a0, a1, a2, and prefix "1" gives
            // 10, 11, 12.
            data.get(i).addProperty("id", idPrefix + i);
        }
        client.insert(InsertReq.builder().collectionName(name).data(data).build());
    }

    private static JsonObject json(final String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Base configuration for one collection: the query vector or text is read from the input
     * column query, and maxResults 2 keeps at most two matches per query, which is why no expected
     * list below has more than two rows.
     */
    private static Map<String, String> config(final String collection) {
        final Map<String, String> p = new HashMap<>();
        p.put("configuration.uri", uri);
        p.put("configuration.token", "root:Milvus");
        p.put("configuration.databaseName", "default");
        p.put("configuration.collectionName", collection);
        p.put("configuration.searchColumn", "query");
        p.put("configuration.maxResults", "2");
        return p;
    }

    /** branch -> "name:RESULT:SCORE" of each emitted row (reject: name only). */
    private Map<String, List<String>> run(final Map<String, String> config, final String input) {
        // host.run returns the emitted objects keyed by output branch name.
        final Map<String, List<Object>> out = host.run("SemanticMatch/SemanticSearch", config, host.records(new StringReader(input)));
        final Map<String, List<String>> result = new HashMap<>();
        out.forEach((branch, rows) -> result.put(branch, rows.stream().map(Record.class::cast)
                .map(r -> r.getString("name") + (r.getSchema().getEntry("RESULT") == null ? ""
                        : ":" + r.getString("RESULT") + ":" + String.format(java.util.Locale.ROOT, "%.3f", r.getDouble("SCORE"))))
                .collect(Collectors.toList())));
        return result;
    }

    @Test
    void insertsGoToTheServerOfTheirConnection() throws Exception {
        // A second server lets the test tell which server an insert actually reaches.
        final MilvusServer other = new MilvusServer("root:Milvus");
        final String otherUri = other.start();
        final MilvusVectorInsertUtils first = MilvusVectorInsertUtils.getInstance(uri, "root:Milvus", "default");
        final MilvusVectorInsertUtils second = MilvusVectorInsertUtils.getInstance(otherUri, "root:Milvus", "default");
        try {
            final MilvusClientV2 client = new MilvusClientV2(ConnectConfig.builder().uri(otherUri).token("root:Milvus").build());
            // only_there exists only on the other server, so an insert count of 1 through second
            // shows it did not go to the shared server, where the collection is absent.
            collection(client, "only_there", DataType.VarChar, "COSINE", "[{\"text\":\"t\",\"metadata\":{},\"vector\":[1,0,0]}]", "a");
            client.close();
            assertEquals(1, second.insertFloatVectorWithMetadata("only_there", "id", "b", "vector", List.of(0f, 1f, 0f),
                    Map.of("text", "u", "metadata", "{}")).getInsertCnt());
        } finally {
            // Both instances are released and the extra server stopped even when an assertion
            // fails.
            first.release();
            second.release();
            other.stop();
        }
    }

    @Test
    void searchesEachPath() {
        // q2 points away from every stored vector, so the dense searches send it to reject; for
        // red apple cos is -1 / sqrt(3) = -0.577, giving (1 - 0.577) / 2 = 0.211, below 0.5.
        final String queries = "[{\"name\":\"q1\",\"query\":[0.9,0.1,0]},{\"name\":\"q2\",\"query\":[-1,-1,-1]}]";
        // langchain4j store, COSINE: score (1 + cos) / 2
        final Map<String, String> cosine = config("fruits");
        cosine.put("configuration.minScore", "0.5");
        // For q1 and red apple cos = 0.9 / sqrt(0.82) = 0.994, so (1 + 0.994) / 2 = 0.997; green
        // pear gives 0.78 / 0.906 = 0.861, hence 0.931.
        assertEquals(Map.of("__default__", List.of("q1:red apple:0.997", "q1:green pear:0.931"), "reject", List.of("q2")),
                run(cosine, queries));
        // SDK search, L2: score 1 / (1 + distance)
        final Map<String, String> l2 = config("fruits_l2");
        l2.put("configuration.minScore", "0.5");
        // The distance used is the squared one: red apple is 0.1² + 0.1² = 0.02 away, 1 / 1.02 =
        // 0.980; green pear 0.01 + 0.25 = 0.26, 1 / 1.26 = 0.794.
        assertEquals(Map.of("__default__", List.of("q1:red apple:0.980", "q1:green pear:0.794"), "reject", List.of("q2")),
                run(l2, queries));
        // BM25 on text: score x / (1 + x)
        final Map<String, String> bm25 = config("notes");
        // Without minScore both notes sharing a word with "sunny day" are kept, while "snow"
        // matches nothing and goes to reject.
        assertEquals(Map.of("__default__", List.of("q1:It is a sunny day:0.585", "q1:rain all day long, rain again:0.296"),
                "reject", List.of("q2")), run(bm25, "[{\"name\":\"q1\",\"query\":\"sunny day\"},{\"name\":\"q2\",\"query\":\"snow\"}]"));
        bm25.put("configuration.minScore", "0.5");
        // With minScore 0.5 the 0.296 match is dropped and only the 0.585 one stays.
        assertEquals(Map.of("__default__", List.of("q1:It is a sunny day:0.585")), run(bm25, "[{\"name\":\"q1\",\"query\":\"sunny day\"}]"));
        // A blank query text fails the whole run rather than sending the row to reject.
        final RuntimeException empty = assertThrows(RuntimeException.class, () -> run(bm25, "[{\"name\":\"q1\",\"query\":\" \"}]"));
        assertTrue(empty.getMessage().contains("BM25 query text is empty"), empty.getMessage());
    }

    @Test
    void filtersOnMetadata() {
        final String query = "[{\"name\":\"q\",\"query\":[0.9,0.1,0]}]";
        // langchain4j filters: kind == fruit and year > 2021
        final Map<String, String> cosine = config("fruits");
        // Only green pear is a fruit with a year above 2021 (2023), so its unfiltered score 0.931
        // is the single result.
        filter(cosine, 0, "kind", "EQUAL", "fruit");
        filter(cosine, 1, "year", "GREATER_THAN", "2021");
        assertEquals(List.of("q:green pear:0.931"), run(cosine, query).get("__default__"));
        // Milvus expression: metadata["kind"] != "fruit", metadata["year"] in [2021, 2022]; a disabled row is left out
        final Map<String, String> l2 = config("fruits_l2");
        filter(l2, 0, "kind", "NOT_EQUAL", "fruit");
        filter(l2, 1, "year", "IN", "2021, 2022");
        // This filter matches no row; once disabled below, it must leave the result unchanged.
        filter(l2, 2, "kind", "EQUAL", "none");
        l2.put("configuration.filter[2].enable", "false");
        // blue car is the only non-fruit and its year 2021 is in the list; its squared distance
        // 0.81 + 0.01 + 1 = 1.82 gives 1 / 2.82 = 0.355.
        assertEquals(List.of("q:blue car:0.355"), run(l2, query).get("__default__"));
    }

    /**
     * Writes key, action and value of filter row i; enable is not set here, so the l2 case sets it
     * separately for row 2.
     */
    private static void filter(final Map<String, String> config, final int i, final String key, final String action, final String value) {
        config.put("configuration.filter[" + i + "].key", key);
        config.put("configuration.filter[" + i + "].action", action);
        config.put("configuration.filter[" + i + "].value", value);
    }

    @Test
    void rejectsBadConfigurations() {
        final Map<String, String> score = config("fruits");
        // 1.5 is outside the allowed range; the empty input shows the check fails the run without
        // any query being made.
        score.put("configuration.minScore", "1.5");
        assertTrue(assertThrows(RuntimeException.class, () -> run(score, "[]")).getMessage().contains("between 0 and 1"));
        final Map<String, String> token = config("fruits");
        // With no token the run fails with an IllegalArgumentException whose message names it.
        token.remove("configuration.token");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> run(token, "[]")).getMessage().contains("token"));
        // a collection that does not exist
        assertThrows(RuntimeException.class, () -> run(config("nowhere"), "[{\"name\":\"q\",\"query\":[1,0,0]}]"));
    }

    @Test
    void actions() {
        final Map<String, String> flow = config("fruits");
        // With branch Flow the schema_extended action is expected to return just the two columns
        // the processor adds.
        flow.put("branch", "Flow");
        final org.talend.sdk.component.api.record.Schema schema = (org.talend.sdk.component.api.record.Schema) host
                .action("SemanticMatch", "schema_extended", "semanticMatchFixColumn", flow, null);
        assertEquals(List.of("RESULT:STRING", "SCORE:DOUBLE"),
                schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.toList()));
        // Content column suggestions echo the names given as schema[i], in index order.
        assertEquals(List.of("a", "b"), labels(host.action("SemanticMatch", "suggestions", "ACTION_CONTENT_COLUMN",
                Map.of("schema[0]", "a", "schema[1]", "b"), null)));

        // An empty collection name still allows listing collections, since that action needs only
        // the connection.
        final Map<String, String> noCollection = config("");
        // Labels carry each collection's vector dimension; notes, whose vector is sparse, is
        // expected with -1.
        assertEquals(List.of("fruits(dimension : 3)", "fruits_l2(dimension : 3)", "notes(dimension : -1)"),
                labels(host.action("SemanticMatch", "suggestions", "ACTION_COLLECTION_LIST", noCollection, null)));
        assertEquals(List.of("id(Int64)", "text(VarChar)", "metadata(JSON)", "vector(FloatVector)"),
                labels(host.action("SemanticMatch", "suggestions", "ACTION_FIELD_LIST", config("fruits_l2"), null)));
        // Listing fields of a missing collection yields no suggestions instead of an error.
        assertEquals(List.of(), labels(host.action("SemanticMatch", "suggestions", "ACTION_FIELD_LIST", config("nowhere"), null)));
    }

    /**
     * Casts an action result to SuggestionValues and keeps the item labels in their order.
     */
    private static List<String> labels(final Object suggestions) {
        return ((org.talend.sdk.component.api.service.completion.SuggestionValues) suggestions).getItems().stream()
                .map(org.talend.sdk.component.api.service.completion.SuggestionValues.Item::getLabel).collect(Collectors.toList());
    }
}
