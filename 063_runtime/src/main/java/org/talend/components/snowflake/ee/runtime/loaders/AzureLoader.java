/*
 * Stages local files in an Azure Blob container under a fixed prefix and builds the Snowflake COPY
 * INTO statement that reads them back using a SAS token. A caller uploads with uploadFile, loads
 * with the statement from getCopyIntoCommand, then clears the prefix with removeUploadedFiles. All
 * three use the storageLocation prefix read at construction.
 */
package org.talend.components.snowflake.ee.runtime.loaders;

import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.File;

import org.talend.components.snowflake.ee.azure.AzureProperties;

public class AzureLoader implements StorageLoader {

    public static final String STORAGE_LOCATION = "'azure://%1$s.blob.core.windows.net/%2$s/%3$s' credentials=(azure_sas_token='%4$s')";
    public static final String AZURE_STORAGE_PREFIX = "azure-";

    private CloudBlobContainer cloudBlobContainer;
    private String account;
    private String container;
    private String storageLocation;
    private String sasToken;

    public AzureLoader(CloudBlobContainer cloudBlobContainer, AzureProperties azureConnectionProperties) {
        this.cloudBlobContainer = cloudBlobContainer;
        this.account = azureConnectionProperties.accountName.getValue();
        this.container = azureConnectionProperties.container.getValue();
        this.storageLocation = azureConnectionProperties.getStorageLocation();
        String token = azureConnectionProperties.sasToken.getValue();
        // The token is always stored with a leading question mark, so sv=x and ?sv=x both become
        // ?sv=x.
        this.sasToken = token.startsWith("?") ? token : "?" + token;
    }

    @Override
    public void uploadFile(File currentFile) throws Exception {
        StringBuilder fileKey = new StringBuilder();
        fileKey.append(storageLocation);
        // The prefix and file name are joined with no separator, so tmp/ and a.gz give tmp/a.gz;
        // the prefix must carry its own trailing slash.
        fileKey.append(currentFile.getName());
        CloudBlockBlob blob = cloudBlobContainer.getBlockBlobReference(fileKey.toString());
        blob.uploadFromFile(currentFile.getAbsolutePath());
    }

    @Override
    public void removeUploadedFiles() throws Exception {
        // The flat listing (true) returns nested blobs below the prefix as well, and the
        // instanceof check skips any directory entries.
        for (ListBlobItem blob : cloudBlobContainer.listBlobs(storageLocation, true)) {
            if (blob instanceof CloudBlob) {
                ((CloudBlob) blob).deleteIfExists();
            }
        }
    }

    @Override
    public String getCopyIntoCommand(String tempTableName, String copyCommandOptions) {
        return String.format("copy into %1$s from %2$s %3$s", tempTableName, getStorageLocation(), copyCommandOptions);
    }

    @Override
    public String getEncryptionOption() {
        // No encryption clause is produced for Azure staging.
        return null;
    }

    protected String getStorageLocation() {
        return String.format(STORAGE_LOCATION, account, container, storageLocation, sasToken);
    }
    
    @Override
    public String getStoragePrefix() {
        return AZURE_STORAGE_PREFIX;
    }

}
