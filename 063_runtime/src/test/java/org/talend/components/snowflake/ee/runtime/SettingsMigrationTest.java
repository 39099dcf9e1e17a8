/*
 * Feeds each component definition a map of saved settings along with the version they were saved
 * at, and checks the migrated map. Migrated values come back as typed objects, an enum constant or
 * booleans, not as the saved strings. The cases cover the old stop-on-non-empty-folder flag
 * becoming a folder action, the custom folder and prefix switches being reset, and a custom stage
 * path rewritten as a prefix.
 */
package org.talend.components.snowflake.ee.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.components.api.runner.ComponentJob;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.TSnowflakeBulkExecDefinition;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.NonEmptyStorageFolderAction;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.TSnowflakeOutputBulkDefinition;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecDefinition;

/** Loads settings saved by older versions and runs their migrations, as a job loading them would. */
class SettingsMigrationTest {

    private final ComponentJob job = new ComponentJob();

    @Test
    void outputBulkFromVersion0() {
        Map<String, Object> out = job.migrate(new TSnowflakeOutputBulkDefinition(), 0,
                Map.of("stopOnNonEmptyStorageFolder", "true", "localFileProperties.useCustomLocalFolder", "true",
                        "storageProperties.internalConnection.useCustomStagePrefix", "true"));
        // stopOnNonEmptyStorageFolder "true" maps to CANCEL, and both custom switches come back
        // false although they were saved as true.
        assertEquals(NonEmptyStorageFolderAction.CANCEL, out.get("nonEmptyStorageFolderAction"));
        assertEquals(false, out.get("localFileProperties.useCustomLocalFolder"));
        assertEquals(false, out.get("storageProperties.internalConnection.useCustomStagePrefix"));
    }

    @Test
    void outputBulkExecFromVersion1() {
        Map<String, Object> out = job.migrate(new TSnowflakeOutputBulkExecDefinition(), 1,
                Map.of("stopOnNonEmptyStorageFolder", "false", "nonEmptyStorageFolderAction", "REPLACE",
                        "storageProperties.internalConnection.useCustomStagePrefix", "true", "localFileProperties.__version", "1"));
        // The old flag decides even when a folder action was already saved: false gives ADD over
        // the saved REPLACE.
        assertEquals(NonEmptyStorageFolderAction.ADD, out.get("nonEmptyStorageFolderAction"));
        assertEquals(false, out.get("storageProperties.internalConnection.useCustomStagePrefix"));
        assertEquals(true, out.get("migrated"));
    }

    @Test
    void bulkExecCustomStagePathBecomesPrefix() {
        Map<String, String> saved = Map.of("storageProperties.internalConnection.useCustomStagePath", "true",
                "storageProperties.internalConnection.customStagePath", "\"@~/loads\"");
        Map<String, Object> out = job.migrate(new TSnowflakeBulkExecDefinition(), 1, saved);
        assertEquals(false, out.get("storageProperties.internalConnection.useCustomStagePath"));
        assertEquals(true, out.get("storageProperties.internalConnection.useCustomStagePrefix"));
        // The saved path expression gets +'/' appended, so "@~/loads" turns into the prefix
        // "@~/loads/" once the expression is evaluated.
        assertEquals("\"@~/loads\"+'/'", out.get("storageProperties.internalConnection.customStagePrefix"));
        // The same settings saved at version 2 are not rewritten, and migrated reports false.
        assertEquals(false, job.migrate(new TSnowflakeBulkExecDefinition(), 2, saved).get("migrated"));
    }
}
