/*
 * Runs NetSuiteInputMigration through the host. A version 1 configuration without searchPageSize
 * gains the value 100, while one that has a page size keeps it. Version 2 configurations pass
 * through unchanged, and a null configuration gives null.
 */
package org.talend.components.netsuite.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.runtime.host.Host;

class NetSuiteInputMigrationTest {

    private static final String HANDLER = NetSuiteInputMigration.class.getName();

    private final Host host = new Host();

    @Test
    void migrateFromVersion1() {
        assertEquals(Map.of("configuration.dataset.module", "customer", "configuration.searchPageSize", "100"),
                host.migrate(HANDLER, 1, Map.of("configuration.dataset.module", "customer")));
    }

    @Test
    void keepsSetPageSizeAndNewerVersions() {
        assertEquals(Map.of("configuration.searchPageSize", "20"), host.migrate(HANDLER, 1, Map.of("configuration.searchPageSize", "20")));
        // From version 2 no page size is added, even when the configuration has none.
        assertEquals(Map.of("configuration.dataset.module", "customer"), host.migrate(HANDLER, 2, Map.of("configuration.dataset.module", "customer")));
        assertNull(new NetSuiteInputMigration().migrate(1, null));
    }
}
