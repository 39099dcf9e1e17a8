/*
 * Sets up a bulk load through a Snowflake internal stage. It builds an internal loader on the
 * processing connection with the configured PUT command properties and picks the temporary table.
 * It pairs both with a Snowflake loader inside an OutputBulkExecLoader. When the inherited vector
 * has properties, the temporary table is named after the vector's temp table, and the vector takes
 * its temp schema from the component properties.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulkexec;

import net.snowflake.client.loader.Loader;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeInternalLoader;
import org.talend.components.snowflake.ee.runtime.loaders.SnowflakeLoader;
import org.talend.components.snowflake.objects.TableObject;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;

public class SnowflakeInternalOutputBulkExecWriter extends SnowflakeOutputBulkExecWriter {

    public SnowflakeInternalOutputBulkExecWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    protected Loader getLoader() {
        SnowflakeInternalLoader internalLoader = new SnowflakeInternalLoader(processingConnection, ((SnowflakeOutputBulkExecSink) sink).getStorageProperties().internalConnection);
        internalLoader.setPutCommandProperties(((SnowflakeOutputBulkExecSink) sink).getOutputBulkExecProperties().putCommandProperties);
        TableObject temporaryTable = getProperties().getTemporaryTable();
        // A non-empty vector property set switches the temporary table to the vector's temp name;
        // otherwise the default temporary table is kept.
        if (!snowflakeVector.getVectorProperties().isEmpty()) {
            temporaryTable = getProperties().getTemporaryTable(snowflakeVector.getVectorTableTempName());
            snowflakeVector.setVectorTableTempSchema(((SnowflakeOutputBulkExecSink) sink).getOutputBulkExecProperties().schemaTemporary.getValue());
        }

        // The vector goes to the Snowflake loader, so OutputBulkExecLoader can tell a vector load
        // from a table load and skip the output action for vectors.
        SnowflakeLoader snowflakeLoader = new SnowflakeLoader(processingConnection, getLoaderProps(), temporaryTable, snowflakeVector);
        return new OutputBulkExecLoader(((SnowflakeOutputBulkExecSink) sink).getOutputBulkExecProperties(), internalLoader, snowflakeLoader);
    }
}
