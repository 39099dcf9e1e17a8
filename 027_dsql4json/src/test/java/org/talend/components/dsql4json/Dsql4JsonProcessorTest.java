/*
 * Runs the DSQL/4Json processor through a Host over INPUT: two records, each with a "json" string
 * column that holds an order with a customer and items. config() builds the properties and run()
 * returns the rows on the default branch. The tests cover emitting one row per item, spreading
 * results over schema columns, carrying other columns along, syntax-error positions and version-1
 * migration.
 */
package org.talend.components.dsql4json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.components.dsql4json.service.Dsql4JsonAnnotationHelper;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.host.Host;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

class Dsql4JsonProcessorTest {

    /**
     * Tom has two items and Ann has one, so three items in all.
     */
    private static final String INPUT = "[{\"json\":\"{\\\"customer\\\":\\\"Tom\\\",\\\"items\\\":[{\\\"id\\\":\\\"A1\\\",\\\"qty\\\":2,\\\"price\\\":2.5},"
            + "{\\\"id\\\":\\\"B2\\\",\\\"qty\\\":1,\\\"price\\\":10}]}\"},"
            + "{\"json\":\"{\\\"customer\\\":\\\"Ann\\\",\\\"items\\\":[{\\\"id\\\":\\\"C3\\\",\\\"qty\\\":4,\\\"price\\\":1}]}\"}]";

    private final Host host = new Host();

    /**
     * Pairs are key, value, and each key gets the "configuration." prefix.
     */
    private static Map<String, String> config(final String... pairs) {
        final Map<String, String> config = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            config.put("configuration." + pairs[i], pairs[i + 1]);
        }
        return config;
    }

    private List<Object> run(final Map<String, String> config) {
        return host.run("DSQL/4Json", config, host.records(new StringReader(INPUT))).get(Host.DEFAULT_BRANCH);
    }

    @Test
    void emitsOneRowPerItemWithRenamedNestedAndComputedFields() {
        // The annotation binds each input document to "doc". FROM doc.items loops over the items,
        // while doc.customer reaches back to the parent order.
        final List<Object> out = run(config("dsqlQuery",
                "@InputInfo(name = 'doc')\nFROM doc.items SELECT { sku = id, total = qty * price, buyer = { name = doc.customer } }",
                "emitMultiRows", "true"));
        // 2 items from Tom plus 1 from Ann.
        assertEquals(3, out.size());
        // 2 × 2.5 gives 5.0, while Ann's 4 × 1 stays the integer 4: the product's type follows its
        // operands.
        assertEquals("{\"sku\":\"A1\",\"total\":5.0,\"buyer\":{\"name\":\"Tom\"}}", ((Record) out.get(0)).getString("json"));
        assertEquals("{\"sku\":\"C3\",\"total\":4,\"buyer\":{\"name\":\"Ann\"}}", ((Record) out.get(2)).getString("json"));
    }

    @Test
    void spreadsRecordsOverTheSchemaColumnsOrRefusesScalars() {
        // In MULTIPLE_COLUMNS mode the result's fields are mapped onto the schema columns. Only
        // sku is listed, so total is dropped and one entry remains.
        final Map<String, String> multi = config("dsqlQuery", "FROM items SELECT { sku = id, total = qty * price }",
                "emitMultiRows", "true", "setOutputColumn", "true", "outputColumnMode", "MULTIPLE_COLUMNS", "schema[0]", "sku");
        final Record first = (Record) run(multi).get(0);
        assertEquals("A1", first.getString("sku"));
        assertEquals(1, first.getSchema().getEntries().size());
        // Tom's items match nothing: no rows from him, and the run goes on
        multi.put("configuration.dsqlQuery", "FROM items WHERE qty > 3 SELECT { sku = id }");
        final List<Object> matched = run(multi);
        // Only C3 has qty 4 > 3.
        assertEquals(1, matched.size());
        assertEquals("C3", ((Record) matched.get(0)).getString("sku"));
        // A plain string result has no fields to spread over columns, so the run fails.
        multi.put("configuration.dsqlQuery", "customer");
        assertThrows(ComponentException.class, () -> run(multi));
    }

    @Test
    void copiesAnEmptyIntColumnAlongTheResult() {
        // Builds an input with a nullable INT column left empty beside the json column.
        final RecordBuilderFactory factory = new RecordBuilderFactoryImpl("test");
        final Record in = factory.newRecordBuilder().withString("json", "{\"customer\":\"Tom\"}")
                .with(factory.newEntryBuilder().withName("qty").withType(Schema.Type.INT).withNullable(true).build(), null).build();
        // The result replaces the "json" column, and the other columns are copied through.
        final Record out = (Record) host.run("DSQL/4Json", config("dsqlQuery", "customer", "inputColumnName", "json"), List.of(in))
                .get(Host.DEFAULT_BRANCH).get(0);
        assertEquals("Tom", out.getString("json"));
        assertTrue(out.getOptionalInt("qty").isEmpty());
    }

    @Test
    void syntaxErrorIsReported() {
        // Counting from 1, "FROM items SELECT { sku = id," ends at column 29, so the second comma
        // sits at column 30.
        final ComponentException e = assertThrows(ComponentException.class, () -> run(config("dsqlQuery", "FROM items SELECT { sku = id,, }")));
        assertTrue(e.getMessage().contains("column 30"), e.getMessage());
    }

    @Test
    void migratesVersion1RootNameIntoAnnotation() {
        // A version-1 query is stored in double quotes. Migration writes the root name and sample
        // file into an annotation inside those quotes, and drops jsonRootName and testRun.result.
        final Map<String, String> migrated = host.migrate("DSQL/4Json", 1, config("dsqlQuery", "\"SELECT root.customer\"",
                "jsonRootName", "root", "testRun.sampleFile", "/data/s.json", "testRun.result", "x"));
        assertEquals("\"@InputInfo(name = 'root', sample = '/data/s.json')\nSELECT root.customer\"",
                migrated.get("configuration.dsqlQuery"));
        assertFalse(migrated.containsKey("configuration.jsonRootName"));
        assertFalse(migrated.containsKey("configuration.testRun.result"));
        // The quotes are removed before running; root.customer then reads "Tom" from the first
        // record.
        final Record row = (Record) run(config("dsqlQuery", Dsql4JsonAnnotationHelper.unquoteDoubleQuotes(migrated.get("configuration.dsqlQuery")))).get(0);
        assertEquals("Tom", row.getString("json"));
    }
}
