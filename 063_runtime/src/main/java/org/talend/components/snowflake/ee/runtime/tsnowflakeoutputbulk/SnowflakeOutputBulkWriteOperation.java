/*
 * Picks the bulk writer that matches the configured storage, reading the sink's storage property
 * on each createWriter call. S3 and AZURE map to their dedicated writers, and every other value
 * falls through to the internal-stage writer, which needs only a Snowflake connection.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.Storage;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.components.snowflake.runtime.SnowflakeWriter;

public class SnowflakeOutputBulkWriteOperation extends SnowflakeWriteOperation {

    private static final long serialVersionUID = 1L;

    public SnowflakeOutputBulkWriteOperation(SnowflakeOutputBulkSink fileSink) {
        super(fileSink);
    }

    @Override
    public SnowflakeWriter createWriter(RuntimeContainer runtimeContainer) {
        // The sink is cast to SnowflakeOutputBulkSink because only that type exposes the storage
        // properties.
        Storage storage = (Storage) (((SnowflakeOutputBulkSink)getSink()).getStorageProperties().storage.getValue());
        switch (storage) {
            case S3:
                return new S3OutputBulkWriter(this, runtimeContainer);
            case AZURE:
                return new AzureOutputBulkWriter(this, runtimeContainer);
            default:
                // Any storage value other than S3 or AZURE ends up here.
                return new SnowflakeInternalOutputBulkWriter(this, runtimeContainer);
        }
    }
}
