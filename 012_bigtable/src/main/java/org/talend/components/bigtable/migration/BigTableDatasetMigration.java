/*
 * Upgrades dataset configurations older than version 2 by moving each schema key's value to the
 * same key plus ".label". It works on a copy, so the incoming map stays unchanged. The static
 * helper takes a key prefix so that other migrations can reuse it.
 */
package org.talend.components.bigtable.migration;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.component.MigrationHandler;

@Slf4j
public class BigTableDatasetMigration implements MigrationHandler {

    @Override
    public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {
        log.info("Starting BigTableDataset component migration. Incoming version: {}.", incomingVersion);
        final Map<String, String> migratedData = new HashMap<>(incomingData);
        if (incomingVersion < 2) {
            migrateDatasetSchema(incomingData, migratedData, "");
        }

        return migratedData;
    }

    public static void migrateDatasetSchema(Map<String, String> incomingData, Map<String, String> migratedData,
            String configPrefix) {
        // Matching uses contains rather than a prefix check. Reading the incoming map while
        // writing to the copy means that added keys are never revisited; for example, schema=id
        // becomes schema.label=id.
        incomingData.entrySet().stream().filter(incomingDataItem -> {
            return incomingDataItem.getKey().contains(configPrefix + "schema")
                    && !incomingDataItem.getKey().contains(".label")
                    && !incomingDataItem.getKey().contains(".originalDbColumnName");
        }).forEach(incomingDataItem -> {
            migratedData.put(incomingDataItem.getKey() + ".label", incomingDataItem.getValue());
            migratedData.remove(incomingDataItem.getKey());
        });
    }
}
