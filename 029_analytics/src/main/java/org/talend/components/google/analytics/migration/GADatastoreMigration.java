package org.talend.components.google.analytics.migration;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.google.analytics.datastore.GADatastore;
import org.talend.sdk.component.api.component.MigrationHandler;

/**
 * Migration of the Google Analytics datastore configuration.
 * Configurations older than version 2 without an authentication type get Service Account Key.
 */
@Slf4j
public class GADatastoreMigration implements MigrationHandler {

    private static final String AUTH_TYPE_FIELD = "authType";

    @Override
    public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
        log.info("Starting GoogleAnalyticsDatastore component migration. Incoming version: {}.", incomingVersion);

        // Only configurations saved before version 2 are touched. Later versions pass through
        // unchanged.
        if (incomingVersion < 2) {
            // Default to Service Account Key when no authentication type is set
            if (incomingData.get(AUTH_TYPE_FIELD) == null || incomingData.get(AUTH_TYPE_FIELD).isEmpty()) {
                // An authType that is already set is kept. The incoming map is changed in place
                // and the same instance is returned.
                incomingData.put(AUTH_TYPE_FIELD, GADatastore.AuthType.SERVICE_ACCOUNT_KEY.toString());
            }
        }
        return incomingData;
    }

}
