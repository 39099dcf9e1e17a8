/*
 * Runs the Bigtable Input and Output jobs and their UI actions through the component host against
 * an emulator started once for the class. start seeds table users with rows r1, r2, r3 and s1 and
 * creates an empty table out. The Input tests only read users and the Output tests only write out,
 * so the methods don't disturb each other. After all tests the emulator property is cleared, so
 * nothing else is sent to the stopped emulator.
 */
package org.talend.components.bigtable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.bigtable.data.v2.BigtableDataClient;
import com.google.cloud.bigtable.data.v2.BigtableDataSettings;
import com.google.cloud.bigtable.data.v2.models.Row;
import com.google.cloud.bigtable.data.v2.models.RowMutation;
import com.google.cloud.bigtable.emulator.v2.Emulator;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.bigtable.common.BigTableConnectionWrapper;
import org.talend.components.bigtable.service.BigtableService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

/** The jobs through the host against the Bigtable emulator bundled in the emulator artifact. */
class BigtableJobsTest {

    private static Emulator emulator;

    /**
     * Direct client that seeds rows and inspects the Output's writes without going through the
     * components.
     */
    private static BigtableDataClient data;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        emulator = BigtableEmulator.start(0);
        BigtableEmulator.createTable(emulator.getPort(), "users", "cf1", "cf2");
        BigtableEmulator.createTable(emulator.getPort(), "out", "cf1", "cf2");
        data = BigtableDataClient.create(BigtableDataSettings.newBuilderForEmulator(emulator.getPort())
                .setProjectId(BigtableEmulator.PROJECT).setInstanceId(BigtableEmulator.INSTANCE).build());
        data.mutateRow(RowMutation.create("users", "r1").setCell("cf1", "name", "ann").setCell("cf2", "age", "30"));
        // Two versions of cf1:name at timestamps 1000 and 2000; a default read returns only the
        // newer value bobby, while two cells per column give both, newest first.
        data.mutateRow(RowMutation.create("users", "r2").setCell("cf1", "name", 1000, "bob").setCell("cf1", "name", 2000, "bobby"));
        data.mutateRow(RowMutation.create("users", "r3").setCell("cf1", "name", "cy"));
        // Row s1 lies outside both the r1 to r3 range and the r2 prefix, so it shows whether the
        // filters exclude rows.
        data.mutateRow(RowMutation.create("users", "s1").setCell("cf1", "name", "sue").setCell("cf2", "vip", "true"));
    }

    @AfterAll
    static void stop() {
        data.close();
        emulator.stop();
        System.clearProperty(BigtableService.EMULATOR_HOST);
    }

    private static Map<String, String> dataset(final String prefix, final String table) {
        // dataset("configuration.dataset.", "users") yields
        // configuration.dataset.datastore.projectName=p,
        // configuration.dataset.datastore.instanceId=i and configuration.dataset.tableName=users.
        final Map<String, String> props = new HashMap<>(datastore(prefix + "datastore."));
        props.put(prefix + "tableName", table);
        return props;
    }

    private static Map<String, String> datastore(final String prefix) {
        // Map.of is immutable, so it is copied into a HashMap that callers can add options to.
        return new HashMap<>(Map.of(prefix + "projectName", BigtableEmulator.PROJECT, prefix + "instanceId", BigtableEmulator.INSTANCE));
    }

    /** The records of an Input run, as JSON objects (their equality ignores the order of the fields). */
    private List<JsonObject> read(final Map<String, String> props) {
        // The Input runs with no incoming records, and only its default branch is read.
        return host.run("Bigtable/Input", props, List.of()).get(Host.DEFAULT_BRANCH).stream().map(r -> json(Host.toJson(r)))
                .collect(Collectors.toList());
    }

    /** A JSON object from text whose quotes are written ' (and \' inside strings). */
    private static JsonObject json(final String text) {
        // For example {'a':'{\'b\':1}'} is read as the JSON object {"a":"{\"b\":1}"}.
        return Json.createReader(new StringReader(text.replace("\\'", "\\\"").replace('\'', '"'))).readObject();
    }

    @Test
    void input() {
        final Map<String, String> range = dataset("configuration.dataset.", "users");
        // The range r1 to r3 excludes r3 itself and s1, leaving r1 and r2.
        range.putAll(Map.of("configuration.filterType", "RANGE", "configuration.range[0].from", "r1", "configuration.range[0].to", "r3"));
        // Each family comes as JSON text mapping column to latest value; r2 has no cf2 cells, so
        // its cf2 field is null.
        assertEquals(List.of(json("{'rowkey':'r1','cf1':'{\\'name\\':\\'ann\\'}','cf2':'{\\'age\\':\\'30\\'}'}"),
                json("{'rowkey':'r2','cf1':'{\\'name\\':\\'bobby\\'}','cf2':null}")), read(range));

        // prefix, schema of one family, two versions per column
        final Map<String, String> prefix = dataset("configuration.dataset.", "users");
        // With cellsPerColumn 2 the column becomes an array of both versions, and the schema
        // limited to cf1 drops cf2 from the record.
        prefix.putAll(Map.of("configuration.filterType", "PREFIX", "configuration.prefix", "r2", "configuration.cellsPerColumn", "2",
                "configuration.dataset.schema[0].label", "cf1"));
        assertEquals(List.of(json("{'rowkey':'r2','cf1':'{\\'name\\':[\\'bobby\\',\\'bob\\']}'}")), read(prefix));

        // A table the emulator doesn't have fails the run with a ComponentException rather than
        // giving no records.
        final ComponentException missing = assertThrows(ComponentException.class,
                () -> read(dataset("configuration.dataset.", "nope")));
        assertTrue(missing.getMessage().startsWith("Failed to retrieve records:"), missing.getMessage());
    }

    @Test
    void output() throws Exception {
        final Map<String, String> props = dataset("configuration.dataset.", "out");
        // k1's cf1 holds a string and a number; k2's cf1 is empty and its cf2 holds a boolean. The
        // asserts below show the number and the boolean stored as the text 5 and true.
        final List<Record> records = host.records(new StringReader("[{\"rowkey\":\"k1\",\"cf1\":\"{\\\"a\\\":\\\"x\\\",\\\"n\\\":5}\"},"
                + "{\"rowkey\":\"k2\",\"cf1\":\"\",\"cf2\":\"{\\\"b\\\":true}\"}]"));
        host.run("Bigtable/Output", props, records);
        final Row k1 = data.readRow("out", "k1");
        assertEquals("x", k1.getCells("cf1", "a").get(0).getValue().toStringUtf8());
        assertEquals("5", k1.getCells("cf1", "n").get(0).getValue().toStringUtf8());
        assertEquals("true", data.readRow("out", "k2").getCells("cf2", "b").get(0).getValue().toStringUtf8());

        // Rerunning with DELETE on k1 alone removes that whole row and leaves k2.
        props.put("configuration.actionOnData", "DELETE");
        host.run("Bigtable/Output", props, records.subList(0, 1));
        assertNull(data.readRow("out", "k1"));
        assertTrue(data.readRow("out", "k2") != null);
    }

    @Test
    void outputRejectsArraysNonObjectsAndMissingTables() {
        final Map<String, String> props = dataset("configuration.dataset.", "out");
        // The schema names cf1, the field that the two bad records fill.
        props.put("configuration.dataset.schema[0].label", "cf1");
        final ComponentException array = assertThrows(ComponentException.class, () -> host.run("Bigtable/Output", props,
                host.records(new StringReader("[{\"rowkey\":\"k9\",\"cf1\":\"{\\\"a\\\":[1,2]}\"}]"))));
        assertEquals("A column takes one value per write: arrays are not allowed.", array.getMessage());
        final ComponentException text = assertThrows(ComponentException.class, () -> host.run("Bigtable/Output", props,
                host.records(new StringReader("[{\"rowkey\":\"k9\",\"cf1\":\"plain\"}]"))));
        assertTrue(text.getMessage().startsWith("A column family field must hold a JSON object"), text.getMessage());
        // Neither rejected record left row k9 behind.
        assertNull(data.readRow("out", "k9"));

        // A missing table fails while the output initializes, even with no records to write.
        final ComponentException missing = assertThrows(ComponentException.class,
                () -> host.run("Bigtable/Output", dataset("configuration.dataset.", "nope"), List.of()));
        assertTrue(missing.getMessage().startsWith("Could not initialize the output:"), missing.getMessage());
    }

    @Test
    void uiActions() {
        // The datastore is passed directly, so its options carry the datastore. prefix without
        // configuration.
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) host.action("Bigtable", "healthcheck",
                "BIGTABLE_HEALTH_CHECK", datastore("datastore."), null)).getStatus());
        final SuggestionValues tables = (SuggestionValues) host.action("Bigtable", "suggestions", "TABLE_NAMES",
                datastore("datastore."), null);
        // Sorted because the order of the suggested table names isn't asserted; the list holds
        // exactly the two tables that start created.
        assertEquals(List.of("out", "users"), tables.getItems().stream().map(SuggestionValues.Item::getId).sorted()
                .collect(Collectors.toList()));
        final Schema schema = (Schema) host.action("Bigtable", "schema", "BIGTABLE_COLUMN_FAMILIES",
                dataset("configuration.", "users"), null);
        // rowkey must come first; the families may follow in any order, and the size check rules
        // out duplicates.
        final List<String> names = schema.getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList());
        assertEquals("rowkey", names.get(0));
        assertEquals(Set.of("rowkey", "cf1", "cf2"), Set.copyOf(names));
        assertEquals(3, names.size());

        // without the emulator a key that is no service-account JSON gives KO
        final String emulatorHost = System.clearProperty(BigtableService.EMULATOR_HOST);
        try {
            final Map<String, String> bad = datastore("datastore.");
            bad.put("datastore.googleCredentials", "not json");
            assertEquals(HealthCheckStatus.Status.KO, ((HealthCheckStatus) host.action("Bigtable", "healthcheck",
                    "BIGTABLE_HEALTH_CHECK", bad, null)).getStatus());
        } finally {
            System.setProperty(BigtableService.EMULATOR_HOST, emulatorHost);
        }
    }

    @Test
    void referenceConnection() {
        final BigTableConnectionWrapper connection = (BigTableConnectionWrapper) host.action("Bigtable", "create_connection",
                "Bigtable", datastore("configuration."), null);
        assertTrue(connection.isRefConnectionUsed());
        assertEquals(List.of("out", "users"), connection.getAdminConnection().listTables().stream().sorted()
                .collect(Collectors.toList()));
        final CloseConnectionObject close = (CloseConnectionObject) host.action("Bigtable", "close_connection", "", Map.of(), null);
        // The close action gives an object that needs the connection set before close is called.
        close.setConnection(connection);
        assertTrue(close.close());
        // the data client is closed too
        assertThrows(RuntimeException.class, () -> connection.getDataConnection().exists("users", "r1"));

        // a run whose dataset names another project reads through the reference connection's project
        final Map<String, String> props = dataset("configuration.dataset.", "users");
        props.putAll(Map.of("configuration.dataset.datastore.projectName", "other", "configuration.filterType", "ROW_KEY",
                "configuration.rowKeyValue", "r3"));
        // Copying the datastore options under the connection prefix makes the run use a reference
        // connection; row r3 still comes back from project p even though the dataset names project
        // other.
        datastore("configuration.").forEach((k, v) -> props.put(Host.CONNECTION_PREFIX + k, v));
        assertEquals(List.of(json("{'rowkey':'r3','cf1':'{\\'name\\':\\'cy\\'}','cf2':null}")), read(props));
    }
}
