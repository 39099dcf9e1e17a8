/*
 * Upgrades stored datastore settings saved before version 2 by adding an authType entry set to
 * BASIC whenever none is present. Later versions come back as an unchanged copy.
 */
package org.talend.components.dataprep.migration;

import java.util.HashMap;
import java.util.Map;

import org.talend.components.dataprep.datastore.PrepDataStore;
import org.talend.sdk.component.api.component.MigrationHandler;

public class DatastoreMigrationHandler implements MigrationHandler {

    public static final String AUTH_TYPE = "authType";

    @Override
    public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {
        // Copying first means the caller's map is never modified, even when no migration applies.
        Map<String, String> result = new HashMap<>(incomingData);
        // For example, version 1 data without authType gains authType=BASIC, while version 2 data
        // is returned as is.
        if (incomingVersion < 2) {
            migrateToBasic(result, incomingData);
        }
        return result;
    }

    private void migrateToBasic(Map<String, String> result, Map<String, String> incomingData) {
        // The check reads the original map, so any existing authType value, whatever it is, is
        // kept.
        if (!incomingData.containsKey(AUTH_TYPE)) {
            result.put(AUTH_TYPE, PrepDataStore.AuthenticationType.BASIC.name());
        }
    }
}
