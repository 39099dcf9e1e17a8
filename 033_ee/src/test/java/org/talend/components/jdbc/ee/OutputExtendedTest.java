/*
 * Each test drives the Jdbc/OutputExtended processor through an in-process Host. props builds the
 * configuration for one table and action: the H2 type, the in-memory URL, creation of the table
 * when missing, and id as the only key. write feeds JSON records to the processor. rows reads the
 * table back through plain JDBC as "id:name:score" strings ordered by id. The named in-memory
 * database is shared by all runs, so each test uses its own table and successive writes in one
 * test build on each other.
 */
package org.talend.components.jdbc.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.completion.Values;
import org.talend.sdk.component.runtime.host.Host;

/** The OutputExtended processor's plain (non-bulk) writes on an in-JVM H2 database, its migration and its actions. */
class OutputExtendedTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so what
     * the component wrote is still there when rows opens its own connection.
     */
    private static final String URL = "jdbc:h2:mem:output;DB_CLOSE_DELAY=-1";

    private final Host host = new Host();

    private Map<String, String> props(final String table, final String action) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.outputConfig.dataset.connection.dbType", "H2");
        props.put("configuration.outputConfig.dataset.connection.jdbcUrl", URL);
        props.put("configuration.outputConfig.dataset.tableName", table);
        props.put("configuration.outputConfig.actionOnData", action);
        props.put("configuration.outputConfig.createTableIfNotExists", "true");
        // The nested keys.keys layout is what the migration produces from a version 1 keys list.
        props.put("configuration.outputConfig.keys.keys[0]", "id");
        return props;
    }

    private void write(final String table, final String action, final String json) {
        host.run("Jdbc/OutputExtended", props(table, action), host.records(new StringReader(json)));
    }

    private static List<String> rows(final String table) throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("select \"id\", \"name\", \"score\" from \"" + table + "\" order by \"id\"")) {
            while (r.next()) {
                // score is read as a double, so 3 prints as "3.0"; a null name prints as "null".
                rows.add(r.getLong(1) + ":" + r.getString(2) + ":" + r.getDouble(3));
            }
        }
        return rows;
    }

    @Test
    void insertCreatesTheTable() throws SQLException {
        write("people", "INSERT", "[{\"id\":1,\"name\":\"ann\",\"score\":1.5},{\"id\":2,\"name\":\"bob\",\"score\":2.5}]");
        // The first write creates the table, and both rows are inserted.
        assertEquals(List.of("1:ann:1.5", "2:bob:2.5"), rows("people"));
    }

    @Test
    void updateUpsertDelete() throws SQLException {
        write("staff", "INSERT", "[{\"id\":1,\"name\":\"ann\",\"score\":1.5},{\"id\":2,\"name\":\"bob\",\"score\":2.5}]");
        // UPDATE changes only existing keys: id 2 is renamed, and id 9 is neither found nor
        // inserted.
        write("staff", "UPDATE", "[{\"id\":2,\"name\":\"bobby\",\"score\":3.0},{\"id\":9,\"name\":\"none\",\"score\":0.0}]");
        assertEquals(List.of("1:ann:1.5", "2:bobby:3.0"), rows("staff"));
        // UPSERT updates the existing id 1 and inserts the new id 3.
        write("staff", "UPSERT", "[{\"id\":1,\"name\":\"anna\",\"score\":4.0},{\"id\":3,\"name\":\"cy\",\"score\":5.0}]");
        assertEquals(List.of("1:anna:4.0", "2:bobby:3.0", "3:cy:5.0"), rows("staff"));
        // Only the key field is needed to delete a row.
        write("staff", "DELETE", "[{\"id\":2}]");
        assertEquals(List.of("1:anna:4.0", "3:cy:5.0"), rows("staff"));
    }

    @Test
    void missingTableWithoutCreation() {
        final Map<String, String> props = props("absent", "INSERT");
        // Overrides the default set by props, so the missing table is an error.
        props.put("configuration.outputConfig.createTableIfNotExists", "false");
        final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> host.run("Jdbc/OutputExtended", props, host.records(new StringReader("[{\"id\":1}]"))));
        // The message quotes the table name.
        assertTrue(e.getMessage().contains("'absent' does not exist"), e.getMessage());
    }

    @Test
    void migrationMovesKeysOneLevelDown() {
        // Migrating from version 1 moves keys[0] under keys.keys and leaves other entries
        // unchanged.
        final Map<String, String> v1 = Map.of("configuration.outputConfig.keys[0]", "id", "configuration.outputConfig.actionOnData", "UPDATE");
        assertEquals(Map.of("configuration.outputConfig.keys.keys[0]", "id", "configuration.outputConfig.actionOnData", "UPDATE"),
                host.migrate("Jdbc/OutputExtended", 1, v1));
        // From version 2 the configuration is returned unchanged.
        assertEquals(v1, host.migrate("Jdbc/OutputExtended", 2, v1));
    }

    @Test
    void connectionListsAreEmpty() {
        for (final String list : List.of("AZURE_BLOB_CONNECTION_LIST", "AZURE_DATALAKE_CONNECTION_LIST")) {
            // Both Azure connection lists return no items when the action is given no
            // configuration.
            assertTrue(((Values) host.action("Jdbc", "dynamic_values", list, Map.of(), null)).getItems().isEmpty());
        }
    }
}
