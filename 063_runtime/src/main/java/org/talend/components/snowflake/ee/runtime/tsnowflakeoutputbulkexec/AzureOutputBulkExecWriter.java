/*
 * Loads rows into Snowflake by staging them in an Azure blob container. createConnections opens a
 * database processing connection and the blob container, and getLoader combines them into one
 * loader: an Azure staging loader and a Snowflake loader that targets the temporary table. The
 * container field is shared between these two methods, so createConnections must run before
 * getLoader. closeConnections releases the parent's connections and then the sink's Azure
 * connection.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import net.snowflake.client.loader.Loader;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.loaders.AzureLoader;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeLoader;
import org.talend.components.snowflake.ee.runtime.loaders.utils.SnowflakeExceptionUtils;
import org.talend.components.snowflake.objects.TableObject;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public class AzureOutputBulkExecWriter extends SnowflakeOutputBulkExecWriter {

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(AzureOutputBulkExecWriter.class);

    /**
     * Set only by createConnections and read by getLoader; it stays null until createConnections
     * has succeeded.
     */
    private CloudBlobContainer cloudBlobContainer;

    public AzureOutputBulkExecWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    @Override
    protected void createConnections() throws IOException {
        processingConnection = sink.createConnection(container);
        try {
            // Storage and URI errors are wrapped in a runtime exception with a localized message,
            // while an IOException from the processing connection passes through unchanged.
            cloudBlobContainer = ((SnowflakeOutputBulkExecSink) sink).createAzureConnection(container);
        } catch (StorageException | URISyntaxException e) {
            throw SnowflakeExceptionUtils.getTalendRuntimeException(
                    I18N_MESSAGES.getMessage("error.creatingBlobContainer"), e);
        }
    }

    @Override
    protected void closeConnections() throws SQLException {
        // If the parent cleanup throws SQLException, the Azure connection close below is not
        // reached.
        super.closeConnections();
        ((SnowflakeOutputBulkExecSink) sink).closeAzureConnection(container);
    }

    @Override
    protected Loader getLoader() {
        // Pairs the container opened earlier with the Azure connection settings from the sink's
        // storage properties.
        AzureLoader azureLoader = new AzureLoader(cloudBlobContainer, ((SnowflakeOutputBulkExecSink) sink)
                .getStorageProperties().azureConnection);
        TableObject temporaryTable = getProperties().getTemporaryTable();
        // The Snowflake side uses the processing connection, the loader properties and the
        // temporary table from the component properties.
        SnowflakeLoader snowflakeLoader = new SnowflakeLoader(processingConnection, getLoaderProps(), temporaryTable);
        return new OutputBulkExecLoader(((SnowflakeOutputBulkExecSink) sink).getOutputBulkExecProperties(), azureLoader,
                snowflakeLoader);
    }

}
