/*
 * Supplies the Azure Blob Storage variant of the bulk writer. createConnections opens a blob
 * container through the sink, and getLoader builds an AzureLoader over that container and the
 * sink's Azure connection settings, wrapped in an OutputBulkLoader configured with the output bulk
 * properties. getLoader reads the container field, so createConnections must run first or the
 * loader receives null. closeConnections runs the parent's cleanup before releasing the Azure
 * connection through the sink.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import net.snowflake.client.loader.Loader;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.loaders.AzureLoader;
import org.talend.components.snowflake.ee.runtime.loaders.utils.SnowflakeExceptionUtils;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public class AzureOutputBulkWriter extends SnowflakeOutputBulkWriter {

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider().getI18nMessages(AzureOutputBulkWriter.class);

    /**
     * Null until createConnections assigns it; getLoader hands it to the AzureLoader.
     */
    private CloudBlobContainer cloudBlobContainer;

    public AzureOutputBulkWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    @Override
    protected void createConnections() throws IOException {
        try {
            cloudBlobContainer = ((SnowflakeOutputBulkSink) sink).createAzureConnection(container);
        } catch (StorageException | URISyntaxException e) {
            // Storage and URI failures are rethrown as the exception built by
            // SnowflakeExceptionUtils, with the localized blob-container message and the original
            // cause.
            throw SnowflakeExceptionUtils.getTalendRuntimeException(I18N_MESSAGES.getMessage("error.creatingBlobContainer"), e);
        }
    }

    @Override
    protected void closeConnections() throws SQLException {
        // Parent cleanup runs first, then the sink releases the Azure connection.
        super.closeConnections();
        ((SnowflakeOutputBulkSink) sink).closeAzureConnection(container);
    }

    @Override
    protected Loader getLoader() {
        AzureLoader azureLoader = new AzureLoader(cloudBlobContainer, ((SnowflakeOutputBulkSink) sink).getStorageProperties().azureConnection);
        return new OutputBulkLoader(azureLoader, ((SnowflakeOutputBulkSink) sink).getOutputBulkProperties());
    }
}
