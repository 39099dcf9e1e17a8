package org.talend.components.netsuite.migration;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.component.MigrationHandler;

/**
 * Migrate the old Netsuite Input configuration to the new version.
 */
@Slf4j
public class NetSuiteInputMigration implements MigrationHandler {

    @Override
    public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
        log.debug("Starting NetSuite input component migration. Incoming version: {}.", incomingVersion);
        // A null map yields null instead of an empty configuration.
        if (incomingData == null) {
            return null;
        }

        if (incomingVersion < 2) {
            // set the search page size to 100 for configurations older than version 2, unless already present
            incomingData.putIfAbsent("configuration.searchPageSize", "100");
        }

        // The incoming map is edited in place and returned; data at version 2 or later passes
        // through unchanged.
        return incomingData;
    }
}
