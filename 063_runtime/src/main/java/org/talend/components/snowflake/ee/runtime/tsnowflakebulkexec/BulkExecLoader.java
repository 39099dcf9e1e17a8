/*
 * Loads data already sitting in a storage location into Snowflake with COPY INTO, then can delete
 * the staged files. start() picks one of two paths. A plain insert with no vector properties
 * copies straight into the target table. Any other case copies into a temporary table and lets the
 * Snowflake loader apply the final action. Both paths go through performCopyIntoCommand, which
 * builds the COPY statement from the storage loader and adds the parsed row count to the shared
 * listener.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakebulkexec;

import java.util.Optional;

import net.snowflake.client.loader.Operation;

import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeLoader;
import org.talend.components.snowflake.ee.runtime.loaders.StorageLoader;
import org.talend.components.snowflake.ee.runtime.loaders.utils.SnowflakeExceptionUtils;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.TSnowflakeBulkExecProperties;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public class BulkExecLoader {

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(BulkExecLoader.class);

    private StorageLoader storageLoader;

    private SnowflakeLoader snowflakeLoader;

    private boolean deleteStorageFilesOnSuccess;

    private String copyCommandOptions;

    public BulkExecLoader(TSnowflakeBulkExecProperties props, StorageLoader storageLoader, SnowflakeLoader snowflakeLoader) {
        this.storageLoader = storageLoader;
        this.snowflakeLoader = snowflakeLoader;
        this.deleteStorageFilesOnSuccess = props.deleteStorageFilesOnSuccess.getValue();
        this.copyCommandOptions = props.effectiveCopyCommandOptions.getValue();
    }

    public void start() {
        snowflakeLoader.validateParameters();
        // The direct path is taken only when the operation is insert and the vector has no
        // properties; the other path goes through the temporary table.
        if (snowflakeLoader.isInsertOperation() && snowflakeLoader.getSnowflakeVector().getVectorProperties().isEmpty()) {
            performCopyIntoCommand(snowflakeLoader.getFullTableName());
            snowflakeLoader.getListener().addOperationRecordCount(Operation.INSERT, snowflakeLoader.getCopyIntoRowsLoaded());
        } else {
            snowflakeLoader.createTempTable();
            performCopyIntoCommand(snowflakeLoader.getTempTableName());
            snowflakeLoader.outputAction();
        }
        // Files are removed only after the copy and output steps have returned, so a failed load
        // leaves them in place.
        if (deleteStorageFilesOnSuccess) {
            try {
                storageLoader.removeUploadedFiles();
            } catch (Exception e) {
                throw SnowflakeExceptionUtils.getTalendRuntimeException(I18N_MESSAGES.getMessage("error.deletingFile"), e);
            }
        }
    }

    private void performCopyIntoCommand(String tableName) {
        snowflakeLoader.copyIntoTable(storageLoader.getCopyIntoCommand(tableName + getColumnsForUpload(), copyCommandOptions),
                tableName);
        snowflakeLoader.getListener().addSubmittedRowCount(snowflakeLoader.getCopyIntoRowsParsed());
    }

    private String getColumnsForUpload() {
        // A column string of two characters or fewer, for example "" or "ab", adds no column list;
        // "A,B" becomes "(A,B)" and is appended to the table name. Optional.of throws if the
        // string is null.
        return Optional.of(snowflakeLoader.getColumnsAsString()).filter(s -> s.length() > 2).map(s -> "(" + s + ")").orElse("");
    }
}
