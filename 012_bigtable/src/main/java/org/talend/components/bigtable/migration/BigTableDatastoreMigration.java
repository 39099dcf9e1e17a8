/*
 * Upgrades datastore configurations older than version 2 by setting a missing or empty
 * authentication type to the service account key default. Unlike the dataset migrations, it edits
 * and returns the incoming map itself, so that map must accept writes.
 */
package org.talend.components.bigtable.migration;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.bigtable.datastore.BigtableDatastore;
import org.talend.sdk.component.api.component.MigrationHandler;

@Slf4j
public class BigTableDatastoreMigration implements MigrationHandler {

    private static final String AUTH_TYPE_FIELD = "authType";

    @Override
    public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {
        log.info("Starting BigtableDatastore component migration. Incoming version: {}.", incomingVersion);
        if (incomingVersion < 2) {
            // set default value to service account key
            if (incomingData.get(AUTH_TYPE_FIELD) == null || incomingData.get(AUTH_TYPE_FIELD).isEmpty()) {
                incomingData.put(AUTH_TYPE_FIELD, BigtableDatastore.AuthType.SERVICE_ACCOUNT_KEY.toString());
            }
        }

        return incomingData;
    }
}
