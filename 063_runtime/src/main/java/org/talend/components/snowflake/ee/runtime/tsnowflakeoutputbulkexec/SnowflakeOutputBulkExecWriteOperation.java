/*
 * Chooses the bulk-exec writer from the storage type set in the sink's properties: S3, Azure or
 * internal staging. getSink narrows the parent's sink to the bulk-exec sink that the constructor
 * receives, so writers can call its Azure and storage methods.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecProperties;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.components.snowflake.runtime.SnowflakeWriter;

public final class SnowflakeOutputBulkExecWriteOperation extends SnowflakeWriteOperation {

    private static final long serialVersionUID = 1L;

    public SnowflakeOutputBulkExecWriteOperation(SnowflakeOutputBulkExecSink sink) {
        super(sink);
    }

    @Override
    public SnowflakeWriter createWriter(RuntimeContainer container) {
        // The cast expects the sink's output properties to be TSnowflakeOutputBulkExecProperties
        // and throws ClassCastException otherwise; a null storage value makes the switch throw
        // NullPointerException.
        Storage storage = ((TSnowflakeOutputBulkExecProperties) getSink().getSnowflakeOutputProperties())
                .storageProperties.storage.getValue();
        switch (storage) {
        case S3:
            return new S3OutputBulkExecWriter(this, container);
        case AZURE:
            return new AzureOutputBulkExecWriter(this, container);
        // INTERNAL and any value without its own case both produce the internal-stage writer.
        case INTERNAL:
        default:
            // use case for default should not appear, only if new storage is added
            return new SnowflakeInternalOutputBulkExecWriter(this, container);
        }
    }

    @Override
    public SnowflakeOutputBulkExecSink getSink() {
        return (SnowflakeOutputBulkExecSink) super.getSink();
    }
}
