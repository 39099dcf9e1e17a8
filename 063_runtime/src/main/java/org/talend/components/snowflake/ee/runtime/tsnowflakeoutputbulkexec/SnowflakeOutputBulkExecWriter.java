/*
 * Common base for output-bulk-exec writers; subclasses provide the storage-specific loader and
 * connections. It runs table actions through execTableAction with its flag set to true and writes
 * empty strings as "". It reports results through a storage-aware listener. On close it shuts down
 * the loader after the superclass closes its connections. Typed accessors reach the component
 * properties through the write operation's sink.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import java.io.IOException;
import java.sql.SQLException;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.StorageResultListener;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecProperties;
import org.talend.components.snowflake.runtime.SnowflakeResultListener;
import org.talend.components.snowflake.runtime.SnowflakeVector;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.components.snowflake.runtime.SnowflakeWriter;

public abstract class SnowflakeOutputBulkExecWriter extends SnowflakeWriter {

    public SnowflakeOutputBulkExecWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    protected void tableActionManagement(Object datum, SnowflakeVector snowflakeVector) throws IOException {
        execTableAction(datum, snowflakeVector, true);
    }

    @Override
    protected String getEmptyStringValue() {
        return "";
    }

    @Override
    protected void closeConnections() throws SQLException {
        super.closeConnections();
        // The loader is closed after the superclass closes its connections; the S3 subclass then
        // releases its client once this returns.
        loader.close();
    }

    protected SnowflakeResultListener getResultListener() {
        // Results go through a storage-aware listener built from the writer's properties, rather
        // than the plain Snowflake listener.
        return new StorageResultListener(sprops);
    }

    @Override
    public SnowflakeOutputBulkExecWriteOperation getWriteOperation() {
        return (SnowflakeOutputBulkExecWriteOperation) super.getWriteOperation();
    }

    protected TSnowflakeOutputBulkExecProperties getProperties() {
        // Properties are read from the sink on each call, so they reflect whatever the sink
        // currently holds.
        return getWriteOperation().getSink().getOutputBulkExecProperties();
    }
}
