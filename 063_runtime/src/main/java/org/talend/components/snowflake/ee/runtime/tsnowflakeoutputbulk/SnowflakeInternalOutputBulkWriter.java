/*
 * Supplies the Snowflake internal-stage variant of the bulk writer. createConnections opens a JDBC
 * connection through the sink, and getLoader builds a SnowflakeInternalLoader over it with the
 * internal connection settings and PUT command properties, wrapped in an OutputBulkLoader.
 * getLoader depends on the connection field, so createConnections must run first. closeConnections
 * runs the parent's cleanup, then has the sink close the connection.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import net.snowflake.client.loader.Loader;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeInternalLoader;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;

public class SnowflakeInternalOutputBulkWriter extends SnowflakeOutputBulkWriter {

    /**
     * Held from createConnections until closeConnections passes it back to the sink.
     */
    protected Connection snowflakeConnection;

    public SnowflakeInternalOutputBulkWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    @Override
    protected void createConnections() throws IOException {
        snowflakeConnection = sink.createConnection(container);
    }

    @Override
    protected void closeConnections() throws SQLException {
        super.closeConnections();
        sink.closeConnection(container, snowflakeConnection);
    }

    @Override
    protected Loader getLoader() {
        SnowflakeInternalLoader internalLoader = new SnowflakeInternalLoader(snowflakeConnection,
                ((SnowflakeOutputBulkSink) sink).getStorageProperties().internalConnection);
        // The PUT settings are applied before the loader is wrapped, so the wrapper receives a
        // fully configured loader.
        internalLoader.setPutCommandProperties(
                ((SnowflakeOutputBulkSink) sink).getOutputBulkProperties().putCommandProperties);
        return new OutputBulkLoader(internalLoader, ((SnowflakeOutputBulkSink) sink).getOutputBulkProperties());
    }
}
