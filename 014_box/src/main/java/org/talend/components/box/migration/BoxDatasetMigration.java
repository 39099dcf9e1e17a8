package org.talend.components.box.migration;

import java.util.Map;

import org.talend.sdk.component.api.component.MigrationHandler;

/**
 * BoxDataset version 2 can address its folder by ID ("enableModeGetById", "itemId"). A version 1 dataset always
 * used its path: it gets ID mode off and an empty ID, under the prefix of its "path" option.
 */
public class BoxDatasetMigration implements MigrationHandler {

    @Override
    public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
        // For "configuration.dataset.path" the prefix is "configuration.dataset.". Only the first
        // matching key is used, and data with no path key is left unchanged.
        if (incomingVersion < 2) {
            incomingData.keySet().stream().filter(k -> k.equals("path") || k.endsWith(".path")).findFirst()
                    .map(k -> k.substring(0, k.length() - "path".length())).ifPresent(prefix -> {
                        // putIfAbsent keeps any value already stored under these keys.
                        incomingData.putIfAbsent(prefix + "enableModeGetById", "false");
                        incomingData.putIfAbsent(prefix + "itemId", "");
                    });
        }
        return incomingData;
    }
}
