/*
 * Upgrades runtime configurations older than version 2 by applying the shared schema rewrite to
 * dataset keys, working on a copy of the incoming map.
 */
package org.talend.components.bigtable.migration;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.component.MigrationHandler;

@Slf4j
public class BigTableRuntimeDatasetMigration implements MigrationHandler {

    @Override
    public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
        log.info("Starting BigTable runtime component migration. Incoming version: {}.", incomingVersion);
        final Map<String, String> migratedData = new HashMap<>(incomingData);
        if (incomingVersion < 2) {
            // Only keys containing configuration.dataset.schema are rewritten.
            BigTableDatasetMigration.migrateDatasetSchema(incomingData, migratedData, "configuration.dataset.");
        }

        return migratedData;
    }
}
