/*
 * Stages one batch of records for a bulk load in an Azure Blob Storage container. The inherited
 * write2Temp writes the records to a temporary file. uploadStorageV1 builds a storage account and
 * a blob client from the configured account, using the inherited DEFAULT_RETRY_POLICY. It then
 * uploads the file as a block blob whose name comes from the shared key name plus the file name.
 * execute always returns an empty reject list, because failures surface as exceptions.
 */
package org.talend.components.jdbc.ee.sqldwh.service;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.common.connection.azureblob.AzureStorageConnectionAccount;
import org.talend.components.common.service.adls.ADLSGen2SharedKeyCommonService;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.ee.sqldwh.SQLDWHQueryManager;
import org.talend.components.jdbc.output.Reject;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;

/**
 * Bulk load query manager that stages the records
 * in Azure Blob Storage.
 */
public class BlobQueryManager extends SQLDWHQueryManager implements QueryManager {

    private static final Logger log = LoggerFactory.getLogger(BlobQueryManager.class);

    public BlobQueryManager(final OutputExtendedConfig config, final I18nMessage i18n,
            final SQLDWHBlobService sqldwhBlobService, final ADLSGen2SharedKeyCommonService adlsGen2Service,
            final JdbcService jdbcService) {
        super(config, i18n, sqldwhBlobService, adlsGen2Service, jdbcService);
    }

    @Override
    public List<Reject> execute(final List<Record> records, final JdbcService.JdbcDatasource dataSource) throws IOException {
        // The batch goes to disk first, so the upload can send a file of known length.
        Path part = write2Temp(records);
        uploadStorageV1(part);
        return Collections.emptyList();
    }

    /**
     * Storage and URI errors are wrapped in IllegalStateException; I/O errors from reading the
     * file propagate as IOException.
     */
    private void uploadStorageV1(Path path) throws IOException {
        AzureStorageConnectionAccount azureBlobConnection =
                config.getSqldwhExtendedConfig().getAzureStorageConnectionAccount();
        CloudStorageAccount cloudStorageAccount = sqldwhBlobService.createStorageAccount(azureBlobConnection);
        // The retry policy becomes the client's default, so it applies to the upload below.
        CloudBlobClient blobClient = sqldwhBlobService.createCloudBlobClient(cloudStorageAccount, DEFAULT_RETRY_POLICY);
        // For example, with no storage location and identifier "abc", file "p1" becomes blob
        // "SQLDWH-bulk-load-abc/p1" in the configured container.
        String blobName =
                sqldwhBlobService.getKeyName(config, config.getRandomIdentifier()) + '/' + path.getFileName().toString();
        log.debug("blobName: {}", blobName);

        try {
            CloudBlobContainer containerReference =
                    blobClient.getContainerReference(config.getSqldwhExtendedConfig().getContainerName());
            CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(blobName);
            // try-with-resources closes the file stream even when the upload throws.
            try (FileInputStream inputStream = new FileInputStream(path.toFile())) {
                // The file length is passed as the stream length, so the blob has exactly the
                // bytes of the temporary file.
                blockBlobReference.upload(inputStream, path.toFile().length());
            }
        } catch (URISyntaxException | StorageException e) {
            throw new IllegalStateException(e);
        }
    }

}
