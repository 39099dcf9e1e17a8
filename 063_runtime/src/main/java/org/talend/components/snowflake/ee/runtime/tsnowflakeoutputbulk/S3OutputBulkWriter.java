package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import java.io.IOException;
import java.sql.SQLException;

import net.snowflake.client.loader.Loader;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.loaders.S3Loader;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;

import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * This Writer writes data from the supplied index record to S3
 * 
 */
public class S3OutputBulkWriter extends SnowflakeOutputBulkWriter {
    
    private S3AsyncClient s3Client;
    
    /**
     * Constructor sets {@link RuntimeContainer} instance and {@link SnowflakeWriteOperation} needed for writing
     *
     * @param sfWriteOperation {@link SnowflakeWriteOperation} instance of {@link SnowflakeWriteOperation}
     * @param container {@link RuntimeContainer} instance of {@link RuntimeContainer}
     */
    public S3OutputBulkWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    /**
     * Create S3 connection
     **/
    @Override
    protected void createConnections() throws IOException {
        // The client is created here and later passed to the S3 loader built in getLoader().
        s3Client = ((SnowflakeOutputBulkSink)sink).createS3Connection(container);
    }

    @Override
    protected void closeConnections() throws SQLException {
        // The Snowflake side is closed first, then the shared S3 connection.
        super.closeConnections();
        ((SnowflakeOutputBulkSink)sink).closeS3Connection(container);
    }

    /**
     * Return loader that uploads to S3
     *
     * @return {@link OutputBulkLoader} instance backed by an {@link S3Loader}
     */
    @Override
    protected Loader getLoader() {
        // A fresh loader is built on each call from the current client and the S3 connection
        // settings.
        S3Loader s3Loader = new S3Loader(s3Client, ((SnowflakeOutputBulkSink) sink).getStorageProperties().s3Connection);
        // Server-side encryption is set from the output bulk properties, not from the connection.
        s3Loader.setEncryption(((SnowflakeOutputBulkSink) sink).getOutputBulkProperties().awsServerSideS3Encryption.getValue());
        return new OutputBulkLoader(s3Loader, ((SnowflakeOutputBulkSink) sink).getOutputBulkProperties());
    }
}
