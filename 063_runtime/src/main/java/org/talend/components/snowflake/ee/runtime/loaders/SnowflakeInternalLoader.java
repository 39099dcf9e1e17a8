/*
 * Stages gzip files in a Snowflake internal stage over a JDBC connection with PUT, builds the COPY
 * INTO statement that loads from that stage, and clears the stage path with RM. If
 * setPutCommandProperties is called before uploadFile, it sets the retry limit and extra PUT
 * options. uploadFile repeats the PUT until its result row reports UPLOADED or the attempts run
 * out. All three commands use the stage location read at construction.
 */
package org.talend.components.snowflake.ee.runtime.loaders;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.snowflake.client.jdbc.SFBaseFileTransferAgent;
import net.snowflake.client.jdbc.SnowflakeFileTransferAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.snowflake.ee.snowflake.SnowflakeInternalProperties;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.PutCommandProperties;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public class SnowflakeInternalLoader implements StorageLoader {

    public static final String STORAGE_LOCATION = "'%1$s'";
    /**
     * The local file is sent already gzipped, so SOURCE_COMPRESSION is fixed; when no options were
     * set, the options slot renders as an empty string.
     */
    public static final String PUT_COMMAND = "PUT 'file://%1$s' '%2$s' %3$s SOURCE_COMPRESSION=gzip";
    public static final String REMOVE_COMMAND = "RM '%1$s'";
    public static final String INTERNAL_STORAGE_PREFIX = "internal-";

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(SnowflakeInternalLoader.class);

    /**
     * Three retries allow up to four PUT attempts, because the upload loop counts from 0 through
     * the limit inclusive.
     */
    private static final int DEFAULT_PUT_COMMAND_ERROR_RETRY = 3;

    private Connection snowflakeConnection;

    private String storageLocation;

    private int putCommandErrorRetry = DEFAULT_PUT_COMMAND_ERROR_RETRY;

    private String putCommandOptions;

    private static Logger LOGGER = LoggerFactory.getLogger(SnowflakeInternalLoader.class);

    public SnowflakeInternalLoader(Connection connection, SnowflakeInternalProperties snowflakeInternalProperties) {
        this.snowflakeConnection = connection;
        this.storageLocation = snowflakeInternalProperties.getStorageLocation();
    }

    public void setPutCommandProperties(PutCommandProperties putCommandProperties) {
        // A null argument keeps the default retry limit and leaves no extra options.
        if (putCommandProperties == null) {
            return;
        }
        // Both the property and its value are checked, so an unset value keeps the current limit.
        if (putCommandProperties.putCommandErrorRetry != null && putCommandProperties.putCommandErrorRetry.getValue() != null) {
            putCommandErrorRetry = putCommandProperties.putCommandErrorRetry.getValue();
            // -1 means retry without limit
            if (putCommandErrorRetry == -1) {
                putCommandErrorRetry = Integer.MAX_VALUE;
            }
        }
        if (putCommandProperties.effectivePutCommandOptions != null) {
            putCommandOptions = putCommandProperties.effectivePutCommandOptions.getValue();
        }
    }

    @Override
    public void uploadFile(File currentFile) throws Exception {
        // The regex doubles each backslash, so C:\tmp\a.gz becomes C:\\tmp\\a.gz inside the quoted
        // file URI. Missing options render as an empty slot.
        String putStatement = String.format(PUT_COMMAND, currentFile.getCanonicalPath().replaceAll("\\\\", "\\\\\\\\"),
                storageLocation, putCommandOptions == null ? "" : putCommandOptions);
        // The statement is built once and re-run on each attempt.
        for (int i = 0; i <= putCommandErrorRetry; i++) {
            LOGGER.debug("Execute put statement: " + putStatement);
            try {
                try (Statement stmt = snowflakeConnection.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(putStatement)) {
                        LOGGER.debug("getColumnCount: " + resultSet.getMetaData().getColumnCount());
                        // Only the first result row is read, and its status column decides
                        // success; any other status falls through to the next attempt.
                        resultSet.next();
                        String status = resultSet.getString(SFBaseFileTransferAgent.UploadColumns.status.name());
                        if (status != null && SnowflakeFileTransferAgent.ResultStatus.UPLOADED.name().equals(status)) {
                            LOGGER.debug("status: " + status + " file is successfully uploaded");
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures before the last attempt are swallowed so that the loop retries; the
                // failure on the last attempt is rethrown unchanged.
                if (i == putCommandErrorRetry) {
                    throw e;
                }
            }
        }
        // Reached only when every attempt finished without an exception but none returned
        // UPLOADED.
        throw new Exception(I18N_MESSAGES.getMessage("error.uploadingFileToSnowflakeInternal", putCommandErrorRetry));
    }

    @Override
    public void removeUploadedFiles() throws Exception {
        // A single RM statement on the stage location removes the staged files under that path.
        String removeStatement = String.format(REMOVE_COMMAND, storageLocation);
        try (Statement stmtForRemove = snowflakeConnection.createStatement()) {
            LOGGER.debug("Execute remove command: " + removeStatement);
            stmtForRemove.executeQuery(removeStatement);
        }
    }

    @Override
    public String getCopyIntoCommand(String tempTableName, String copyCommandOptions) {
        String copyCommand = String.format("copy into %1$s from %2$s %3$s", tempTableName, getStorageLocation(), copyCommandOptions);
        LOGGER.debug("Copy command: " + copyCommand);
        return copyCommand;
    }

    @Override
    public String getEncryptionOption() {
        return null;
    }

    protected String getStorageLocation() {
        // No credentials clause is appended here, unlike the external loaders; for example,
        // @~/tmp/ becomes '@~/tmp/'.
        return String.format(STORAGE_LOCATION, storageLocation);
    }

    @Override
    public String getStoragePrefix() {
        return INTERNAL_STORAGE_PREFIX;
    }

}
