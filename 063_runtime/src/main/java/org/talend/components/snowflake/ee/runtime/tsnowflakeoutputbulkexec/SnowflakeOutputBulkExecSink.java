/*
 * Sink for the output-bulk-exec component. It validates the properties and owns a storage
 * connector that opens and closes the S3 and Azure connections writers use. validate runs the
 * superclass checks first. When those do not fail, it checks the properties type, the
 * component-specific settings, the storage connection and, when the non-empty-folder action is
 * CANCEL, that the storage folder is empty. The first check that returns an error wins. initialize
 * must run before the connection methods, because it creates the storage connector they all
 * delegate to.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.StorageProperties;
import org.talend.components.snowflake.ee.runtime.StorageConnector;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.SnowflakeAccessToStorage;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.NonEmptyStorageFolderAction;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecProperties;
import org.talend.components.snowflake.runtime.SnowflakeSink;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;
import org.talend.daikon.properties.ValidationResult;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.sts.model.Credentials;

public class SnowflakeOutputBulkExecSink extends SnowflakeSink {

    private static final long serialVersionUID = 1L;

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(SnowflakeOutputBulkExecSink.class);

    private StorageConnector storageConnector;

    @Override
    public ValidationResult initialize(RuntimeContainer container, ComponentProperties properties) {
        // Created here rather than at field declaration; every connection method below
        // dereferences it.
        storageConnector = new StorageConnector();
        return super.initialize(container, properties);
    }

    @Override
    public ValidationResult validate(RuntimeContainer container) {
        // If the superclass already reports an error, the extra checks are skipped and that result
        // is returned as is. Otherwise the superclass result is returned when every extra check
        // passes.
        ValidationResult validate = super.validate(container);
        if (validate.getStatus() != ValidationResult.Result.ERROR) {
            // Checked before any call to getOutputBulkExecProperties, whose unchecked cast would
            // otherwise throw.
            if (!(properties instanceof TSnowflakeOutputBulkExecProperties)) {
                return new ValidationResult(ValidationResult.Result.ERROR,
                        I18N_MESSAGES.getMessage("debug.wrongPropertiesType",
                                TSnowflakeOutputBulkExecProperties.class.getCanonicalName()));
            }
            ValidationResult outputBulkExecPropertiesResult = validateOutputBulkExecProperties();
            // A null result from any of these checks is treated as passing.
            if (outputBulkExecPropertiesResult != null && outputBulkExecPropertiesResult.getStatus() == ValidationResult.Result.ERROR) {
                return outputBulkExecPropertiesResult;
            }
            ValidationResult storageConnectionResult = storageConnector.validateStorageConnection(this, container, getStorageProperties());
            if (storageConnectionResult != null && storageConnectionResult.getStatus() == ValidationResult.Result.ERROR) {
                return storageConnectionResult;
            }
            // The folder emptiness check runs only for the CANCEL action; other actions let the
            // load proceed into a non-empty folder.
            if (NonEmptyStorageFolderAction.CANCEL.equals(getOutputBulkExecProperties().nonEmptyStorageFolderAction.getValue())) {
                ValidationResult storageFolderValidationResult = storageConnector.validateStorageFolderIsEmpty(this, container, getStorageProperties());
                if (storageFolderValidationResult != null && storageFolderValidationResult.getStatus() == ValidationResult.Result.ERROR) {
                    return storageFolderValidationResult;
                }
            }
        }
        return validate;
    }

    private ValidationResult validateOutputBulkExecProperties() {
        TSnowflakeOutputBulkExecProperties outputBulkExecProperties = getOutputBulkExecProperties();
        // A storage integration name is required only for S3 storage using the STORAGE_INTEGRATION
        // access mode; StringUtils.isEmpty treats both null and "" as missing.
        if (Storage.S3.equals(outputBulkExecProperties.storageProperties.storage.getValue())) {
            SnowflakeAccessToStorage snowflakeAccessToStorage = outputBulkExecProperties.snowflakeAccessToStorage.getValue();
            if (SnowflakeAccessToStorage.STORAGE_INTEGRATION.equals(snowflakeAccessToStorage)) {
                if (StringUtils.isEmpty(outputBulkExecProperties.storageIntegration.getValue())) {
                    String storageIntegrationProperty = I18N_MESSAGES.getMessage("error.storageIntegrationProperty");
                    return new ValidationResult(ValidationResult.Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertyIsEmpty", storageIntegrationProperty));
                }
            }
        }
        // For internal storage, -1 is the lowest accepted retry value: -2 is rejected, while -1, 0
        // and a null value pass.
        if (Storage.INTERNAL.equals(outputBulkExecProperties.storageProperties.storage.getValue())
                && outputBulkExecProperties.putCommandProperties.putCommandErrorRetry.getValue() != null
                && outputBulkExecProperties.putCommandProperties.putCommandErrorRetry.getValue() < -1) {
            return new ValidationResult(ValidationResult.Result.ERROR,
                    I18N_MESSAGES.getMessage("error.invalidNegativeProperty", "putCommandErrorRetry"));
        }
        // A custom local folder must come with a non-empty path; with the option off, the folder
        // value is not checked.
        if (outputBulkExecProperties.localFileProperties.useCustomLocalFolder.getValue()
                && StringUtils.isEmpty(outputBulkExecProperties.localFileProperties.localFolder.getValue())) {
            return new ValidationResult(ValidationResult.Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertyIsEmpty", "localFolder"));
        }
        return ValidationResult.OK;
    }

    @Override
    public SnowflakeOutputBulkExecWriteOperation createWriteOperation() {
        return new SnowflakeOutputBulkExecWriteOperation(this);
    }

    public TSnowflakeOutputBulkExecProperties getOutputBulkExecProperties() {
        // Unchecked cast; validate is where a wrong properties type is reported as an error.
        return (TSnowflakeOutputBulkExecProperties) properties;
    }

    public StorageProperties getStorageProperties() {
        return getOutputBulkExecProperties().storageProperties;
    }

    public S3AsyncClient createS3Connection(RuntimeContainer container) {
        return storageConnector.createAsyncS3Connection(container, getStorageProperties().s3Connection);
    }

    public Credentials getS3TempCredentials(RuntimeContainer container) {
        // The container argument is unused; the credentials come from state held by the storage
        // connector.
        return storageConnector.getS3TempCredentials();
    }

    public void closeS3Connection(RuntimeContainer container) {
        storageConnector.closeS3Connection(container);
    }

    public CloudBlobContainer createAzureConnection(RuntimeContainer container) throws StorageException, URISyntaxException {
        return storageConnector.createAzureConnection(container, getStorageProperties().azureConnection);
    }

    public void closeAzureConnection(RuntimeContainer container) {
        storageConnector.closeAzureConnection(container);
    }

}
