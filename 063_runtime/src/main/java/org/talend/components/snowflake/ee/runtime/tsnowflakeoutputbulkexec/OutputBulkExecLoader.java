/*
 * Writes rows to local files, uploads them through a storage loader, and then loads them into
 * Snowflake with a COPY INTO command built from the storage loader and the copy options. For
 * non-insert operations, the first upload starts a daemon thread that creates a temporary table.
 * finish waits on a one-count latch for that thread, copies into the temporary table, and then
 * runs the output action. Insert operations copy straight into the full target table and record
 * the loaded row count as inserts. The worker thread records any failure in a volatile field;
 * submitRow and finish check that field and abort with the underlying cause.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import net.snowflake.client.loader.LoadResultListener;
import net.snowflake.client.loader.LoaderProperty;
import net.snowflake.client.loader.Operation;

import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeLoader;
import org.talend.components.snowflake.ee.runtime.loaders.StorageLoader;
import org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk.OutputBulkLoader;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecProperties;
import org.talend.daikon.exception.TalendRuntimeException;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public class OutputBulkExecLoader extends OutputBulkLoader {

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(OutputBulkExecLoader.class);

    private SnowflakeLoader snowflakeLoader;

    private boolean deleteStorageFilesOnSuccess;

    private String copyCommandOptions;

    private boolean useStrictSchema;

    // In case if we create temporary table stop calls to the other operations until it completes
    private CountDownLatch tempTableProcessed;

    /**
     * Written by the temp-table thread and read by the caller thread; volatile so the caller sees
     * the failure without synchronisation.
     */
    private volatile Exception tempTableCreationException;

    /**
     * Set before the thread starts, so later uploads do not start a second creation thread. finish
     * awaits the latch only when this is true, because otherwise nothing would ever count it down
     * and the await would block forever.
     */
    private volatile boolean isTempTableCreationStarted;

    public OutputBulkExecLoader(TSnowflakeOutputBulkExecProperties props, StorageLoader storageLoader,
                                SnowflakeLoader snowflakeLoader) {
        super(storageLoader, props);
        this.snowflakeLoader = snowflakeLoader;
        this.deleteStorageFilesOnSuccess = props.deleteStorageFilesOnSuccess.getValue();
        this.copyCommandOptions = props.effectiveCopyCommandOptions.getValue();
        this.useStrictSchema = props.useStrictSchema.getValue();
        // The storage loader's encryption clause, when present, is appended to the copy options,
        // so it ends up in every COPY command built in copyIntoTable.
        String encryptionOption = storageLoader.getEncryptionOption();
        if (encryptionOption != null) {
            copyCommandOptions += encryptionOption;
        }

        // Count of one: the worker thread releases it exactly once, in its finally block, whether
        // creation succeeded or failed.
        this.tempTableProcessed = new CountDownLatch(1);
    }

    @Override
    public void submitRow(Object[] row) {
        // Surfaces a temp-table failure on the next row rather than only at finish, so rows are
        // not written after creation has already failed.
        checkTempTableCreationException();
        super.submitRow(row);
    }

    @Override
    protected void uploadFile() {
        super.uploadFile();
        // Creation starts after the first upload only, and never for insert operations, which copy
        // directly into the target table.
        if (!isTempTableCreationStarted && !snowflakeLoader.isInsertOperation()) {
            startTempTableCreation();
        }
    }

    @Override
    public void setProperty(LoaderProperty property, Object value) {
        // Properties are forwarded only to the Snowflake loader; the superclass is not told about
        // them.
        snowflakeLoader.setProperty(property, value);
    }

    private void startTempTableCreation() {
        isTempTableCreationStarted = true;
        Thread tempTableCreationThread = new Thread() {

            @Override
            public void run() {
                try {
                    // Runs off the caller thread, so table creation overlaps with further row
                    // writing and uploads.
                    snowflakeLoader.createTempTable();
                } catch (Exception e) {
                    tempTableCreationException = e;
                } finally {
                    // Released in finally so that finish's await returns even when creation threw.
                    tempTableProcessed.countDown();
                }
            }
        };
        // Daemon, so a stuck creation thread does not keep the JVM alive.
        tempTableCreationThread.setDaemon(true);
        tempTableCreationThread.start();
    }

    @Override
    public void start() {
        // Snowflake-side parameters are checked before the superclass starts.
        snowflakeLoader.validateParameters();
        super.start();
    }

    protected void copyIntoTable(String tableName) {
        // With strict schema on, table T and columns string "A, B" give "T(A, B)"; with it off,
        // the command targets just "T".
        String copyCommandTableString = useStrictSchema ? tableName + getColumnsForUpload() : tableName;
        snowflakeLoader.copyIntoTable(storageLoader.getCopyIntoCommand(copyCommandTableString, copyCommandOptions), tableName);
    }

    /**
     * Column strings of length two or less give an empty result, so the table name stays bare; for
     * example "AB" gives "" and "A,B" gives "(A,B)".
     */
    private String getColumnsForUpload() {
        return Optional.of(snowflakeLoader.getColumnsAsString())
                .filter(s -> s.length() > 2)
                .map(s -> "(" + s + ")")
                .orElse("");
    }

    @Override
    public void setListener(LoadResultListener listener) {
        // The same listener goes to both loaders, so submitted-row counts and Snowflake operation
        // counts are reported in one place.
        super.setListener(listener);
        snowflakeLoader.setListener(listener);
    }

    @Override
    public void finish() {
        checkTempTableCreationException();
        super.finish();
        // With no submitted rows, nothing is copied, no output action runs, and no files are
        // deleted.
        if (listener.getSubmittedRowCount() > 0) {

            // This branch needs a started creation thread. A non-insert load whose creation never
            // started matches neither branch and does nothing here.
            if (!snowflakeLoader.isInsertOperation() && isTempTableCreationStarted) {

                try {
                    tempTableProcessed.await();
                } catch (InterruptedException e) {
                    abort(I18N_MESSAGES.getMessage("error.waitingTempTableCreation"), e);
                }
                // Checked again because the worker may have recorded its failure after the check
                // at the top of finish.
                checkTempTableCreationException();

                copyIntoTable(snowflakeLoader.getTempTableName());

                // apply the output action only for a table, not for a vector
                if (snowflakeLoader.getSnowflakeVector() == null || snowflakeLoader.getSnowflakeVector().getVectorProperties().isEmpty()) {
                    snowflakeLoader.outputAction();
                }

                // Staged files are removed only after the copy (and the output action, when one
                // runs) returned; a deletion failure aborts.
                if (deleteStorageFilesOnSuccess) {
                    try {
                        storageLoader.removeUploadedFiles();
                    } catch (Exception e) {
                        abort(I18N_MESSAGES.getMessage("error.deletingFile"), e);
                    }
                }
            } else if (snowflakeLoader.isInsertOperation()) {
                // The insert path loads straight into the fully qualified table and reports the
                // rows loaded by the COPY as INSERT records.
                copyIntoTable(snowflakeLoader.getFullTableName());
                snowflakeLoader.getListener().addOperationRecordCount(Operation.INSERT,
                        snowflakeLoader.getCopyIntoRowsLoaded());

                if (deleteStorageFilesOnSuccess) {
                    try {
                        storageLoader.removeUploadedFiles();
                    } catch (Exception e) {
                        abort(I18N_MESSAGES.getMessage("error.deletingFile"), e);
                    }
                }
            }
        }
    }

    private void checkTempTableCreationException() {
        if (tempTableCreationException != null) {
            // A TalendRuntimeException is unwrapped to its cause, so the abort carries the
            // underlying error instead of the wrapper.
            Throwable e = tempTableCreationException instanceof TalendRuntimeException
                    ? tempTableCreationException.getCause()
                    : tempTableCreationException;
            abort(I18N_MESSAGES.getMessage("error.creatingTempTable"), e);
        }
    }
}
