package org.talend.components.stewardship.delete;

import java.util.Map;

import org.talend.sdk.component.api.component.MigrationHandler;

/**
 * Version 1 of Delete only deleted records by the ids of an input column; version 2 added the delete by filter,
 * chosen when deleteById is false (its default). A version 1 configuration keeps deleting by id.
 */
public class StewardshipDeleteMigration implements MigrationHandler {

    /**
     * Option key for choosing delete by id; it must match the Delete configuration path.
     */
    static final String DELETE_BY_ID = "configuration.deleteById";

    @Override
    public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
        // putIfAbsent keeps a deleteById value that is already stored, and versions 2 and later
        // are returned unchanged. The incoming map is changed in place.
        if (incomingVersion < 2) {
            incomingData.putIfAbsent(DELETE_BY_ID, "true");
        }
        return incomingData;
    }
}
