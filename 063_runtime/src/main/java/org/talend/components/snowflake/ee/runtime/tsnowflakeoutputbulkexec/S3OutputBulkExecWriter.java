/*
 * Sets up an S3-staged bulk load. createConnections opens the Snowflake connection and an S3 async
 * client, and getLoader builds an S3 loader from that client. getLoader chooses how the COPY
 * command reaches the bucket and wraps everything in an OutputBulkExecLoader. createConnections
 * must run before getLoader, since the S3 loader is built from the client it stores.
 * closeConnections lets the superclass close the Snowflake side and the loader first, then closes
 * the sink's S3 connection.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import java.io.IOException;
import java.sql.SQLException;

import net.snowflake.client.loader.Loader;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.loaders.S3Loader;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeLoader;
import org.talend.components.snowflake.ee.s3.S3Properties;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.SnowflakeAccessToStorage;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecProperties;
import org.talend.components.snowflake.objects.TableObject;

import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * The purpose of this class is to initialize S3 connection params
 */
public final class S3OutputBulkExecWriter extends SnowflakeOutputBulkExecWriter {

    /**
     * Null until createConnections runs; getLoader passes it unchecked into the S3 loader.
     */
    private S3AsyncClient s3AsyncClient;

    public S3OutputBulkExecWriter(SnowflakeOutputBulkExecWriteOperation writeOperation, RuntimeContainer container) {
        super(writeOperation, container);
    }

    protected void createConnections() throws IOException {
        processingConnection = sink.createConnection(container);
        // The cast assumes the writer's sink is a SnowflakeOutputBulkExecSink, as for every other
        // sink access in this class.
        s3AsyncClient = ((SnowflakeOutputBulkExecSink) sink).createS3Connection(container);
    }

    @Override
    protected void closeConnections() throws SQLException {
        // The superclass closes the Snowflake connection and the loader before the S3 connection
        // is released below.
        super.closeConnections();
        ((SnowflakeOutputBulkExecSink) sink).closeS3Connection(container);
    }

    protected Loader getLoader() {
        S3Properties s3Properties = ((SnowflakeOutputBulkExecSink) sink).getStorageProperties().s3Connection;
        S3Loader s3Loader = new S3Loader(s3AsyncClient, s3Properties);
        TSnowflakeOutputBulkExecProperties outputBulkExecProperties = ((SnowflakeOutputBulkExecSink) sink).getOutputBulkExecProperties();
        s3Loader.setEncryption(outputBulkExecProperties.awsServerSideS3Encryption.getValue());
        SnowflakeAccessToStorage snowflakeAccessToStorage = outputBulkExecProperties.snowflakeAccessToStorage.getValue();
        // Three cases: credentials without assume-role use the static access and secret keys;
        // credentials with assume-role use temporary credentials held by the sink's storage
        // connector; any other access mode uses the storage integration name.
        if (SnowflakeAccessToStorage.CREDENTIALS.equals(snowflakeAccessToStorage)) {
            if (!s3Properties.assumeRole.getValue()) {
                s3Loader.setCopyIntoAccessParameters(s3Properties.accessKey.getValue(), s3Properties.secretKey.getValue());
            } else {
                s3Loader.setCopyIntoAccessParameters(((SnowflakeOutputBulkExecSink) sink).getS3TempCredentials(container));
            }
        } else {
            s3Loader.setCopyIntoAccessParameters(outputBulkExecProperties.storageIntegration.getValue());
        }

        // Unlike the internal-stage writer, no vector is passed here, so the Snowflake loader is
        // built with the plain temporary table only.
        TableObject temporaryTable = getProperties().getTemporaryTable();
        SnowflakeLoader snowflakeLoader = new SnowflakeLoader(processingConnection, getLoaderProps(), temporaryTable);
        return new OutputBulkExecLoader(((SnowflakeOutputBulkExecSink) sink).getOutputBulkExecProperties(), s3Loader, snowflakeLoader);
    }
}
