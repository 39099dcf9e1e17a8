/*
 * Checks the Bigtable migration handlers through the host. The datastore handler fills in an empty
 * auth type for configurations older than version 2. The dataset handler, also applied by the
 * Input and Output components, turns bare schema entries into label keys.
 */
package org.talend.components.bigtable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.components.bigtable.migration.BigTableDatasetMigration;
import org.talend.components.bigtable.migration.BigTableDatastoreMigration;
import org.talend.sdk.component.runtime.host.Host;

class BigtableMigrationsTest {

    private final Host host = new Host();

    @Test
    void datastoreDefaultsTheAuthTypeBeforeVersion2() {
        final String handler = BigTableDatastoreMigration.class.getName();
        // At version 1 an empty authType becomes SERVICE_ACCOUNT_KEY and a set one such as OTHER
        // is kept; at version 2 nothing changes.
        assertEquals(Map.of("authType", "SERVICE_ACCOUNT_KEY", "projectName", "p"),
                host.migrate(handler, 1, Map.of("authType", "", "projectName", "p")));
        assertEquals(Map.of("authType", "OTHER"), host.migrate(handler, 1, Map.of("authType", "OTHER")));
        assertEquals(Map.of(), host.migrate(handler, 2, Map.of()));
    }

    @Test
    void oldSchemaKeysBecomeLabels() {
        assertEquals(Map.of("schema[0].label", "cf1", "schema[1].label", "cf2", "tableName", "t"),
                host.migrate(BigTableDatasetMigration.class.getName(), 1,
                        Map.of("schema[0]", "cf1", "schema[1].label", "cf2", "tableName", "t")));
        // the components: only keys under configuration.dataset.schema
        final Map<String, String> old = Map.of("configuration.dataset.schema[0]", "rowkey", "configuration.other.schema[0]", "x",
                "configuration.dataset.schema[1].originalDbColumnName", "cf");
        // Only configuration.dataset.schema[0] gains .label; the key under another option and the
        // originalDbColumnName sub-key are left as they are.
        final Map<String, String> migrated = Map.of("configuration.dataset.schema[0].label", "rowkey", "configuration.other.schema[0]",
                "x", "configuration.dataset.schema[1].originalDbColumnName", "cf");
        assertEquals(migrated, host.migrate("Bigtable/Output", 1, old));
        assertEquals(migrated, host.migrate("Bigtable/Input", 1, old));
        // Given version 2, the components leave the map unchanged.
        assertEquals(old, host.migrate("Bigtable/Input", 2, old));
    }
}
