/*
 * Sink for the output bulk component: it holds the bulk properties and a StorageConnector,
 * validates them, and gives the write operation and writers their storage connections and
 * settings. initialize must run before any other method, since it sets both fields that the rest
 * of the class reads. validate checks the local properties first, then the storage connection,
 * then, if asked to, that the storage folder is empty. Opening and closing S3 or Azure connections
 * is handed to the shared StorageConnector, which receives the container on each call.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.snowflake.SnowflakeConnectionProperties;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.StorageProperties;
import org.talend.components.snowflake.ee.runtime.StorageConnector;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.NonEmptyStorageFolderAction;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.TSnowflakeOutputBulkProperties;
import org.talend.components.snowflake.runtime.SnowflakeSink;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;
import org.talend.daikon.properties.ValidationResult;

import software.amazon.awssdk.services.s3.S3AsyncClient;

public class SnowflakeOutputBulkSink extends SnowflakeSink {

    private static final long serialVersionUID = 1L;

    /**
     * Message keys are resolved against the StorageConnector class's bundle, not this class's.
     */
    private static final I18nMessages I18N_MESSAGES =
            GlobalI18N.getI18nMessageProvider().getI18nMessages(StorageConnector.class);

    private TSnowflakeOutputBulkProperties outputBulkProperties;

    private StorageConnector storageConnector;

    @Override
    public ValidationResult initialize(RuntimeContainer container, ComponentProperties properties) {
        // The cast requires the bulk properties type; any other properties object fails here with
        // a ClassCastException.
        outputBulkProperties = (TSnowflakeOutputBulkProperties) properties;
        storageConnector = new StorageConnector();
        // The superclass is initialized with only the nested Snowflake connection properties, not
        // the whole bulk properties object.
        return super.initialize(container, getConnectionProperties());
    }

    @Override
    public ValidationResult validate(RuntimeContainer container) {
        // Each stage returns at its first ERROR, so an invalid local setting stops validation
        // before any storage connection is tried; a non-error result from the first two stages is
        // not returned.
        ValidationResult outputBulkPropertiesResult = validateOutputBulkProperties();
        if (outputBulkPropertiesResult != null
                && outputBulkPropertiesResult.getStatus() == ValidationResult.Result.ERROR) {
            return outputBulkPropertiesResult;
        }

        ValidationResult storageConnectionResult =
                storageConnector.validateStorageConnection(this, container, getStorageProperties());
        if (storageConnectionResult != null && storageConnectionResult.getStatus() == ValidationResult.Result.ERROR) {
            return storageConnectionResult;
        }

        // Only CANCEL needs the folder to be empty; with REPLACE, OutputBulkLoader.start removes
        // the previously uploaded files instead.
        if (NonEmptyStorageFolderAction.CANCEL.equals(outputBulkProperties.nonEmptyStorageFolderAction.getValue())) {
            return storageConnector.validateStorageFolderIsEmpty(this, container, getStorageProperties());
        } else {
            return ValidationResult.OK;
        }
    }

    private ValidationResult validateOutputBulkProperties() {
        if (Storage.INTERNAL.equals(outputBulkProperties.storageProperties.storage.getValue())) {
            // The retry count is only checked for internal storage; null and -1 pass, while -2 or
            // lower is an error.
            if (outputBulkProperties.putCommandProperties.putCommandErrorRetry.getValue() != null &&
                    outputBulkProperties.putCommandProperties.putCommandErrorRetry.getValue() < -1) {
                return new ValidationResult(ValidationResult.Result.ERROR, I18N_MESSAGES
                        .getMessage("error.invalidNegativeProperty", "putCommandErrorRetry"));
            }
        }
        // With a custom local folder switched on, a null or empty folder path is an error.
        if (outputBulkProperties.localFileProperties.useCustomLocalFolder.getValue() &&
                StringUtils.isEmpty(outputBulkProperties.localFileProperties.localFolder.getValue())) {
            return new ValidationResult(ValidationResult.Result.ERROR, I18N_MESSAGES
                    .getMessage("error.requiredPropertyIsEmpty", "localFolder"));
        }

        return ValidationResult.OK;
    }

    @Override
    public SnowflakeWriteOperation createWriteOperation() {
        return new SnowflakeOutputBulkWriteOperation(this);
    }

    @Override
    public TSnowflakeOutputProperties getSnowflakeOutputProperties() {
        // Writers in this package read their schema through getOutputBulkProperties rather than
        // through this method.
        return null;
    }

    public StorageProperties getStorageProperties() {
        return outputBulkProperties.storageProperties;
    }

    public TSnowflakeOutputBulkProperties getOutputBulkProperties() {
        return outputBulkProperties;
    }

    /**
     * S3OutputBulkWriter calls this from createConnections, and its closeConnections calls
     * closeS3Connection.
     */
    public S3AsyncClient createS3Connection(RuntimeContainer container) {
        return storageConnector.createAsyncS3Connection(container, getStorageProperties().s3Connection);
    }

    public void closeS3Connection(RuntimeContainer container) {
        storageConnector.closeS3Connection(container);
    }

    public CloudBlobContainer createAzureConnection(RuntimeContainer container)
            throws StorageException, URISyntaxException {
        return storageConnector.createAzureConnection(container, getStorageProperties().azureConnection);
    }

    public void closeAzureConnection(RuntimeContainer container) {
        storageConnector.closeAzureConnection(container);
    }

    public SnowflakeConnectionProperties getConnectionProperties() {
        return outputBulkProperties.snowflakeConnectionProperties;
    }

}
