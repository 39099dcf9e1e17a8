package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.talend.components.snowflake.ee.runtime.loaders.StorageLoader;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.LocalFileProperties;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.NonEmptyStorageFolderAction;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.TSnowflakeOutputBulkProperties;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecProperties;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;
import org.talend.daikon.properties.property.Property;

/**
 * Loader implementation that writes data to local files and uploads them to storage for output bulk components
 */
public class OutputBulkLoader extends CsvSnowflakeLoader {

    private static final I18nMessages I18N_MESSAGES =
            GlobalI18N.getI18nMessageProvider().getI18nMessages(OutputBulkLoader.class);

    /**
     * Used when the configured upload thread count is null, zero or negative.
     */
    private static final int DEFAULT_UPLOAD_FILES_THREADS_COUNT = 5;

    protected StorageLoader storageLoader;

    /**
     * Set of files that are currently being uploaded(the set is accessed from different threads, so it is synchronized)
     */
    private Set<File> uploadingFiles;
    /**
     * Counted down when all files finished uploading or when an upload failed
     */
    private CountDownLatch allFilesFinished;
    /**
     * Exception, thrown by uploading file thread pool
     */
    private volatile Exception uploadingFileException;
    /**
     * True, if last record already added to local file
     */
    private volatile boolean allRecordsSubmitted;
    /**
     * Executor used to upload files asynchronously to storage
     */
    private ExecutorService fileUploadsExecutor;
    /**
     * If true, on start removes the previously uploaded files from storage
     */
    private boolean cleanUpStorageFolderOnStart;

    public OutputBulkLoader(StorageLoader storageLoader, TSnowflakeOutputBulkProperties outputBulkProperties) {
        this(storageLoader, outputBulkProperties.localFileProperties, outputBulkProperties.nonEmptyStorageFolderAction);
        setupFileUploadsExecutor(outputBulkProperties.uploadFilesThreadsCount.getValue());
    }

    public OutputBulkLoader(StorageLoader storageLoader, TSnowflakeOutputBulkExecProperties outputBulkExecProperties) {
        this(storageLoader, outputBulkExecProperties.localFileProperties, outputBulkExecProperties.nonEmptyStorageFolderAction);
        setupFileUploadsExecutor(outputBulkExecProperties.uploadFilesThreadsCount.getValue());
    }

    public OutputBulkLoader(StorageLoader storageLoader, LocalFileProperties localFileProps,
                            Property<NonEmptyStorageFolderAction> actionOnStorageFolder) {
        super(localFileProps);
        this.storageLoader = storageLoader;
        // Only REPLACE clears the storage folder; any other action leaves existing files in place.
        cleanUpStorageFolderOnStart =
                NonEmptyStorageFolderAction.REPLACE.equals(actionOnStorageFolder.getValue());

        uploadingFiles = Collections.synchronizedSet(new HashSet<File>());
        // A single count releases finish(), either on the first upload error or after the last
        // file is done.
        allFilesFinished = new CountDownLatch(1);
    }

    /**
     * Creates the pool of daemon threads used to upload files; falls back to the default size
     * when the given count is missing or not positive
     */
    public void setupFileUploadsExecutor(Integer uploadFilesThreadsCount) {
        int threadsCount =
                ((uploadFilesThreadsCount) == null || (uploadFilesThreadsCount) <= 0) ?
                        DEFAULT_UPLOAD_FILES_THREADS_COUNT : uploadFilesThreadsCount;

        // Daemon threads keep a stuck upload from stopping the JVM from exiting.
        fileUploadsExecutor = Executors.newFixedThreadPool(threadsCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void start() {
        if (cleanUpStorageFolderOnStart) {
            try {
                // Runs before any row is written, so files uploaded earlier are removed before new
                // ones arrive.
                storageLoader.removeUploadedFiles();
            } catch (Exception e) {
                abort(I18N_MESSAGES.getMessage("error.deletingFile"), e);
            }
        }
    }

    @Override
    public void submitRow(Object[] r) {
        // Fails fast on an error from an earlier background upload instead of writing more rows.
        checkUploadingFileException();

        super.submitRow(r);

        // A full file is handed off at once; the next row goes to a new file.
        if (isCurrentFileFull()) {
            uploadFile();
        }
    }

    /**
     * Uploads current file to storage in background
     */
    protected void uploadFile() {
        // Added before the task is queued so finish() cannot see an empty set while this file is
        // still pending.
        uploadingFiles.add(currentFile);

        // Captured because currentFile moves on to the next file while this upload runs.
        final File file = currentFile;
        fileUploadsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    storageLoader.uploadFile(file);
                } catch (Exception e) {
                    // Only the most recent failure is kept; it is rethrown on the caller's thread
                    // by checkUploadingFileException().
                    uploadingFileException = e;
                } finally {
                    onFileUploadFinished(file);
                }
            }
        });
    }

    /**
     * Should be called(from different threads) after file uploading is finished (either successfully or not)
     * 
     * @param currentFile finished file
     */
    private synchronized void onFileUploadFinished(File currentFile) {
        uploadingFiles.remove(currentFile);
        // Releases the latch on any error, or once the last record is submitted and no file is
        // still uploading.
        if (uploadingFileException != null || (allRecordsSubmitted && uploadingFiles.isEmpty())) {
            allFilesFinished.countDown();
        }
    }

    @Override
    public void finish() {
        checkUploadingFileException();

        super.finish();
        // Shares the lock with onFileUploadFinished so that a finishing upload cannot miss the
        // allRecordsSubmitted flag.
        synchronized (this) {
            // should be set after current file close. All further calls are executed from other threads
            // Synchronized to avoid situation: after if all files are counted, then upload triggered, but counted
            // down. And start to wait files, not knowing that this last file countdown will trigger the final call.
            allRecordsSubmitted = true;
            if (!isCurrentFileEmpty() && !isCurrentFileFull()) {
                // Note that uploading not empty file that wasn't full. Full files are uploaded during submitRow method
                uploadFile();
            }
        }

        // No new uploads are accepted after this; queued ones still run.
        fileUploadsExecutor.shutdown();

        // Waiting all files are uploaded to storage
        if (!uploadingFiles.isEmpty()) {
            try {
                allFilesFinished.await();
            } catch (InterruptedException e) {
                abort(I18N_MESSAGES.getMessage("error.waitingUploadingFile"), e);
            }
        }
        // Reports an error raised by the final uploads after the wait.
        checkUploadingFileException();
    }

    @Override
    protected String getStoragePrefix() {
        return storageLoader.getStoragePrefix();
    }

    private void checkUploadingFileException() {
        if (uploadingFileException != null) {
            abort(I18N_MESSAGES.getMessage("error.uploadingFile"), uploadingFileException);
        }
    }

}
