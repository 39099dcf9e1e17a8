package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.snowflake.runtime.SnowflakeVector;
import org.talend.components.snowflake.runtime.SnowflakeWriteOperation;
import org.talend.components.snowflake.runtime.SnowflakeWriter;
import org.talend.daikon.avro.AvroUtils;

/**
 * This Writer writes data from the supplied index record
 * <p>
 * Rows are passed to the loader, which buffers them during write operations
 */
public class SnowflakeOutputBulkWriter extends SnowflakeWriter {
    /**
     * Record fields used to feed loader
     */
    private List<Schema.Field> recordFields;

    /**
     * Constructor sets {@link RuntimeContainer} instance and {@link SnowflakeWriteOperation} needed for writing
     *
     * @param sfWriteOperation {@link SnowflakeWriteOperation} instance of {@link SnowflakeWriteOperation}
     * @param container {@link RuntimeContainer} instance of {@link RuntimeContainer}
     */
    public SnowflakeOutputBulkWriter(SnowflakeWriteOperation sfWriteOperation, RuntimeContainer container) {
        super(sfWriteOperation, container);
    }

    /**
     * Table actions do nothing here, because this component only writes files and does not change
     * tables.
     */
    @Override
    protected void tableActionManagement(Object datum, SnowflakeVector snowflakeVector) throws IOException {
    }

    @Override
    public void write(Object datum) throws IOException {
        // Null records are skipped silently.
        if (null == datum)
            return;
        IndexedRecord inputRecord = getInputRecord(datum);

        // The field list is fixed by the first record; later records are read with the same fields
        // and row size.
        if (null == recordFields) {
            // With the include-all-fields schema, fields come from the incoming record; otherwise
            // they come from the declared schema.
            if (AvroUtils.isIncludeAllFields(mainSchema)) {
                recordFields = inputRecord.getSchema().getFields();
            } else {
                recordFields = mainSchema.getFields();
            }
            row = new Object[recordFields.size()];
        }

        // The same list is passed as both input and output fields, so values map by position.
        populateRowData(inputRecord, recordFields, recordFields);
    }

    @Override
    protected String getEmptyStringValue() {
        return "";
    }

    @Override
    protected Schema getSchema() {
        return ((SnowflakeOutputBulkSink) sink).getOutputBulkProperties().schema.schema.getValue();
    }

    @Override
    protected void closeConnections() throws SQLException {
        // Closing the loader flushes remaining rows and waits for uploads; no database connection
        // is opened here.
        loader.close();
    }
}
