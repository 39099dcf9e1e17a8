/*
 * Validates and opens the staging storage used by the Snowflake components: an S3 bucket, an Azure
 * blob container or a Snowflake internal stage, as chosen in StorageProperties. Every check is
 * skipped when a custom storage location is used. Validation runs in steps: required-property
 * checks first, then a live probe (head bucket, container exists, or opening the JDBC connection),
 * and separately a check that the target folder holds nothing yet. Clients are cached in the
 * RuntimeContainer under the current component id and fixed keys, so the create methods reuse them
 * and the close methods must release them. Without a container, a new client is built on every
 * call. Temporary assume-role credentials picked up while building an S3 client stay in this
 * instance's StorageCredentialsCache.
 */
package org.talend.components.snowflake.ee.runtime;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.StorageProperties;
import org.talend.components.snowflake.ee.azure.AzureProperties;
import org.talend.components.snowflake.ee.s3.S3Properties;
import org.talend.components.snowflake.ee.snowflake.SnowflakeInternalProperties;
import org.talend.components.snowflake.runtime.SnowflakeSourceOrSink;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;
import org.talend.daikon.properties.ValidationResult;
import org.talend.daikon.properties.ValidationResult.Result;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.sts.model.Credentials;

public class StorageConnector {

    /**
     * The three keys share the component-data namespace of the current component id, so they must
     * stay distinct.
     */
    private static final String S3_CONNECTION_KEY = "S3Connection";

    private static final String S3_ASYNC_CONNECTION_KEY = "S3AsyncConnection";

    private static final String AZURE_CONNECTION_KEY = "AzureConnection";

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(StorageConnector.class);

    /**
     * Inner (non-static) holder that S3Connection writes to while building a client and
     * getS3TempCredentials reads from. It holds null until an assume-role client has been built.
     */
    public class StorageCredentialsCache {

        private Credentials s3TempCredentials;

        public void setS3TempCredentials(Credentials s3TempCredentials) {
            this.s3TempCredentials = s3TempCredentials;
        }
    }

    private StorageCredentialsCache storageCredentialsCache;

    public StorageConnector() {
        storageCredentialsCache = new StorageCredentialsCache();
    }

    /**
     * Only S3 is checked here, and only for bucket and folder; Azure and internal storage always
     * pass this step.
     */
    public ValidationResult validateStorageLocationProperties(StorageProperties storageProperties) {
        if (!storageProperties.useCustomStorageLocation.getValue()) {
            Storage storage = storageProperties.storage.getValue();
            if (Storage.S3.equals(storage)) {
                String missingProperties = getS3StorageLocationMissingProperties(storageProperties.s3Connection);
                if (!missingProperties.isEmpty()) {
                    return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertiesAreEmpty",
                            missingProperties.toString().substring(0, missingProperties.length() - 2)));
                }
            }
        }
        return ValidationResult.OK;
    }

    /**
     * Returns each missing name followed by ", ", or an empty string when both are set;
     * validateS3ConnectionProperties reuses it.
     */
    private String getS3StorageLocationMissingProperties(S3Properties s3Properties) {
        StringBuilder missingProperties = new StringBuilder();
        if (StringUtils.isEmpty(s3Properties.bucket.getValue())) {
            missingProperties.append("'Bucket', ");
        }
        if (StringUtils.isEmpty(s3Properties.folder.getValue())) {
            missingProperties.append("'Folder', ");
        }
        return missingProperties.toString();
    }

    public ValidationResult validateStorageConnection(SnowflakeSourceOrSink sourceOrSink, RuntimeContainer container,
            StorageProperties storageProperties) {
        if (!storageProperties.useCustomStorageLocation.getValue()) {
            Storage storage = storageProperties.storage.getValue();
            // Any storage value other than S3 and AZURE falls through to the internal-stage check.
            switch (storage) {
            case S3:
                return validateS3Connection(container, storageProperties.s3Connection);
            case AZURE:
                return validateAzureConnection(container, storageProperties.azureConnection);
            default:
                return validateInternalConnection(sourceOrSink, container, storageProperties);
            }
        }
        return ValidationResult.OK;
    }

    /**
     * A failure to open the Snowflake connection is reported first, and the stage settings are
     * only checked once it succeeds. The options are tested in priority order: custom stage path,
     * then custom prefix, then stage folder. Only the required field of the chosen option is
     * checked.
     */
    ValidationResult validateInternalConnection(SnowflakeSourceOrSink sourceOrSink, RuntimeContainer container,
            StorageProperties storageProperties) {
        ValidationResult vr = ValidationResult.OK;

        //validate connection is ok
        try {
            sourceOrSink.createConnection(container);
        } catch (Exception ex) {
            vr = exceptionToValidationResult(ex);
        }
        if (vr.getStatus() != Result.ERROR) {
            if (storageProperties.internalConnection.useCustomStagePath.getValue()) {
                if (StringUtils.isEmpty(storageProperties.internalConnection.customStagePath.getValue())) {
                    vr = new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertyIsEmpty", "'Custom Stage Path'"));
                }
            } else if (storageProperties.internalConnection.useCustomStagePrefix.getValue()) {
                if (StringUtils.isEmpty(storageProperties.internalConnection.customStagePrefix.getValue())) {
                    vr = new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertyIsEmpty", "'Custom Stage Prefix'"));
                }
            } else {
                if (StringUtils.isEmpty(storageProperties.internalConnection.stageFolder.getValue())) {
                    vr = new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertyIsEmpty", "'Stage Folder'"));
                }
            }
        }
        return vr;
    }

    /**
     * Properties are checked before any client is built, so a missing key never reaches the AWS
     * SDK. headBucket then serves as a live probe that fails if the bucket is unreachable or the
     * credentials are refused.
     */
    ValidationResult validateS3Connection(RuntimeContainer container, S3Properties s3Properties) {
        ValidationResult vr = validateS3ConnectionProperties(s3Properties);
        if (vr.getStatus() != Result.ERROR) {
            try {
                // May return a client already cached in the container, so the probe exercises the
                // same client that later steps reuse.
                S3Client s3Connection = createS3Connection(container, s3Properties);

                s3Connection.headBucket(builder -> builder.bucket(s3Properties.bucket.getValue()));
                return ValidationResult.OK;
            } catch (Exception e) {
                // The stack trace goes to standard error, while only the exception message goes
                // into the result.
                String collect = Arrays.stream(e.getStackTrace()).map(f -> f.toString())
                        .collect(Collectors.joining("\n"));
                System.err.println(collect);
                return new ValidationResult(Result.ERROR, e.getMessage());
            }
        }
        return vr;
    }
    
    /**
     * Collects every missing name before reporting, so the user sees them all at once. Role ARN
     * and session name are required only when assume role is on, and their labels come from the
     * message bundle.
     */
    ValidationResult validateS3ConnectionProperties(S3Properties s3Properties) {
        StringBuilder missingProperties = new StringBuilder();

        if (StringUtils.isEmpty(s3Properties.accessKey.getValue())) {
            missingProperties.append("'Access Key', ");
        }

        if (StringUtils.isEmpty(s3Properties.secretKey.getValue())) {
            missingProperties.append("'Secret Key', ");
        }
        missingProperties.append(getS3StorageLocationMissingProperties(s3Properties));

        if (s3Properties.assumeRole.getValue()) {
            if(StringUtils.isEmpty(s3Properties.assumeRoleProperties.roleArn.getValue())) {
                String roleArnProperty = I18N_MESSAGES.getMessage("error.roleArnProperty");
                missingProperties.append("'" + roleArnProperty + "', ");
            }
            if(StringUtils.isEmpty(s3Properties.assumeRoleProperties.roleSessionName.getValue())) {
                String roleSessionNameProperty = I18N_MESSAGES.getMessage("error.roleSessionNameProperty");
                missingProperties.append("'" + roleSessionNameProperty + "', ");
            }
        }

        if (!missingProperties.toString().isEmpty()) {
            return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertiesAreEmpty",
                    missingProperties.toString().substring(0, missingProperties.length() - 2)));
        }

        // A null retry count passes, and -1 (unlimited) is allowed; -2 and below are rejected.
        // This check runs only after every required property is present.
        if (s3Properties.maxErrorRetry.getValue() != null && s3Properties.maxErrorRetry.getValue() < -1) {
            return new ValidationResult(Result.ERROR,
                    I18N_MESSAGES.getMessage("error.invalidNegativeProperty", "maxErrorRetry"));
        }

        return ValidationResult.OK;
    }

    /**
     * exists() makes a live request with the SAS token. Any failure, including a malformed URI,
     * becomes an error result carrying the exception message.
     */
    ValidationResult validateAzureConnection(RuntimeContainer container, AzureProperties azureProperties) {
        ValidationResult vr = validateAzureConnectionProperties(azureProperties);
        if (vr.getStatus() != Result.ERROR) {
            try {
                CloudBlobContainer cloudBlobContainer = createAzureConnection(container, azureProperties);
                if (!cloudBlobContainer.exists()) {
                    return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.containerDoesNotExist"));
                } else {
                    return ValidationResult.OK;
                }
            } catch (Exception e) {
                return exceptionToValidationResult(e);
            }
        }
        return vr;
    }

    /**
     * Same pattern as the S3 check: names are joined with ", ", the trailing separator is cut, and
     * a retry count below -1 is rejected.
     */
    ValidationResult validateAzureConnectionProperties(AzureProperties azureProperties) {
        StringBuilder missingProperties = new StringBuilder();

        if (StringUtils.isEmpty(azureProperties.accountName.getValue())) {
            missingProperties.append("'Account Name', ");
        }

        if (StringUtils.isEmpty(azureProperties.container.getValue())) {
            missingProperties.append("'Container', ");
        }

        if (StringUtils.isEmpty(azureProperties.sasToken.getValue())) {
            missingProperties.append("'SAS Token', ");
        }

        if (StringUtils.isEmpty(azureProperties.folder.getValue())) {
            missingProperties.append("'Folder', ");
        }

        if (!missingProperties.toString().isEmpty()) {
            return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.requiredPropertiesAreEmpty",
                    missingProperties.toString().substring(0, missingProperties.length() - 2)));
        }

        if (azureProperties.maxErrorRetry.getValue() != null && azureProperties.maxErrorRetry.getValue() < -1) {
            return new ValidationResult(Result.ERROR,
                    I18N_MESSAGES.getMessage("error.invalidNegativeProperty", "maxErrorRetry"));
        }

        return ValidationResult.OK;
    }

    /**
     * Dispatches on the storage type just as validateStorageConnection does, and likewise passes
     * everything when a custom location is used.
     */
    public ValidationResult validateStorageFolderIsEmpty(SnowflakeSourceOrSink sourceOrSink, RuntimeContainer container,
            StorageProperties storageProperties) {
        if (!storageProperties.useCustomStorageLocation.getValue()) {
            Storage storage = storageProperties.storage.getValue();
            switch (storage) {
            case S3:
                return validateS3FolderIsEmpty(container, storageProperties.s3Connection);
            case AZURE:
                return validateAzureFolderIsEmpty(container, storageProperties.azureConnection);
            default:
                return validateInternalFolderIsEmpty(sourceOrSink, container, storageProperties.internalConnection);
            }
        }
        return ValidationResult.OK;
    }

    ValidationResult validateS3FolderIsEmpty(RuntimeContainer container, S3Properties s3Properties) {
        try {
            S3Client s3AsyncClient = createS3Connection(container, s3Properties);
            String storageLocation = s3Properties.getStorageLocation();
            // maxKeys(1) keeps the listing to one key, so keyCount() > 0 means at least one object
            // sits under the prefix. The prefix matches by plain string start, so what counts as
            // inside the folder depends on what getStorageLocation returns.
            ListObjectsV2Request request = ListObjectsV2Request.builder().bucket(s3Properties.bucket.getValue())
                    .prefix(storageLocation).maxKeys(1).build();

            if (s3AsyncClient.listObjectsV2(request).keyCount() > 0) {
                return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.bucketNotEmtpy"));
            }
        } catch (Exception e) {
            return exceptionToValidationResult(e);
        }
        return ValidationResult.OK;
    }

    ValidationResult validateAzureFolderIsEmpty(RuntimeContainer container, AzureProperties azureProperties) {
        try {
            CloudBlobContainer cloudBlobContainer = createAzureConnection(container, azureProperties);
            String storageLocation = azureProperties.getStorageLocation();
            // A hierarchical listing (flat listing off) with at most one result, no continuation
            // token, and default options and context. A virtual sub-directory therefore counts as
            // content as well.
            if (cloudBlobContainer.listBlobsSegmented(storageLocation, false, EnumSet.noneOf(BlobListingDetails.class), 1,
                    null, null, null).getLength() > 0) {
                return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.blobNotEmtpy"));
            }
        } catch (Exception e) {
            return exceptionToValidationResult(e);
        }
        return ValidationResult.OK;
    }

    ValidationResult validateInternalFolderIsEmpty(SnowflakeSourceOrSink sourceOrSink, RuntimeContainer container,
            SnowflakeInternalProperties snowflakeInternalProperties) {
        // Builds a Snowflake LIST command on the quoted stage location; any returned row means the
        // stage already holds a file.
        String listStageStatement = "list '" + snowflakeInternalProperties.getStorageLocation() + '\'';
        // The try-with-resources closes the statement, and with it the result set, but not the
        // connection returned by createConnection.
        try (Statement statement = sourceOrSink.createConnection(container).createStatement()) {
            ResultSet resultSet = statement.executeQuery(listStageStatement);
            if (resultSet.next()) {
                return new ValidationResult(Result.ERROR, I18N_MESSAGES.getMessage("error.stageNotEmpty"));
            }
        } catch (Exception e) {
            return exceptionToValidationResult(e);
        }
        return ValidationResult.OK;
    }

    /**
     * Only the exception message is kept, so an exception without a message yields an error result
     * with a null message.
     */
    private static ValidationResult exceptionToValidationResult(Exception ex) {
        return new ValidationResult(Result.ERROR, ex.getMessage());
    }

    /**
     * Looks up the container's cached async client first, and builds and stores one only if none
     * is there. Sync and async clients are cached separately, so each may fetch assume-role
     * credentials on its own.
     */
    public S3AsyncClient createAsyncS3Connection(RuntimeContainer container, S3Properties s3Connection) {
        S3AsyncClient s3Client = null;
        if (container != null) {
            s3Client = (S3AsyncClient) container.getComponentData(container.getCurrentComponentId(), S3_ASYNC_CONNECTION_KEY);
        }
        if (s3Client == null) {
            s3Client = S3Connection.createAsyncClient(s3Connection, storageCredentialsCache);
            if (container != null) {
                container.setComponentData(container.getCurrentComponentId(), S3_ASYNC_CONNECTION_KEY, s3Client);
            }
        }
        return s3Client;
    }

    public S3Client createS3Connection(RuntimeContainer container, S3Properties s3Connection) {
        S3Client s3Client = null;
        if (container != null) {
            s3Client = (S3Client) container.getComponentData(container.getCurrentComponentId(), S3_CONNECTION_KEY);
        }
        if (s3Client == null) {
            s3Client = S3Connection.createSyncClient(s3Connection, storageCredentialsCache);
            if (container != null) {
                container.setComponentData(container.getCurrentComponentId(), S3_CONNECTION_KEY, s3Client);
            }
        }
        return s3Client;
    }

    /**
     * Returns null until an assume-role client has been built through this instance; later builds
     * replace the value.
     */
    public Credentials getS3TempCredentials() {
        return storageCredentialsCache.s3TempCredentials;
    }

    /**
     * Same lookup-or-create caching as the S3 clients, keyed separately for Azure; the cache
     * ignores the properties passed on later calls.
     */
    public CloudBlobContainer createAzureConnection(RuntimeContainer container, AzureProperties azureProperties)
            throws StorageException, URISyntaxException {
        CloudBlobContainer cloudBlobContainer = null;
        if (container != null) {
            cloudBlobContainer = (CloudBlobContainer) container.getComponentData(container.getCurrentComponentId(),
                    AZURE_CONNECTION_KEY);
        }
        if (cloudBlobContainer == null) {
            cloudBlobContainer = AzureConnection.createBlobContainer(azureProperties);
            if (container != null) {
                container.setComponentData(container.getCurrentComponentId(), AZURE_CONNECTION_KEY, cloudBlobContainer);
            }
        }
        return cloudBlobContainer;
    }

    /**
     * Closes the async and sync clients cached for the current component, and clears their entries
     * so the next create call builds fresh ones. Clients built without a container are not
     * tracked, so this does nothing for them.
     */
    public void closeS3Connection(RuntimeContainer container) {
        if (container != null) {
            S3AsyncClient s3AsyncClient = (S3AsyncClient) container.getComponentData(container.getCurrentComponentId(),
                    S3_ASYNC_CONNECTION_KEY);
            if (s3AsyncClient != null) {
                s3AsyncClient.close();
                container.setComponentData(container.getCurrentComponentId(), S3_ASYNC_CONNECTION_KEY, null);
            }

            S3Client s3Client = (S3Client) container.getComponentData(container.getCurrentComponentId(),
                    S3_CONNECTION_KEY);
            if (s3Client != null) {
                s3Client.close();
                container.setComponentData(container.getCurrentComponentId(), S3_CONNECTION_KEY, null);
            }
        }
    }

    /**
     * The blob container client has no close step here; clearing the entry only makes the next
     * createAzureConnection build a new one.
     */
    public void closeAzureConnection(RuntimeContainer container) {
        if (container != null) {
            Object cloudBlobContainer = container.getComponentData(container.getCurrentComponentId(),
                    AZURE_CONNECTION_KEY);
            if (cloudBlobContainer != null) {
                container.setComponentData(container.getCurrentComponentId(), AZURE_CONNECTION_KEY, null);
            }
        }
    }

}
