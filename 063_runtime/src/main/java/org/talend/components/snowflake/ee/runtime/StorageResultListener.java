/*
 * Turns one storage loading error into an Avro reject record and appends it to the error list
 * inherited from SnowflakeResultListener. The record's schema is the reject schema held in the
 * output properties, and nine LoadingError properties are copied into it by field name.
 */
package org.talend.components.snowflake.ee.runtime;

import net.snowflake.client.loader.LoadingError;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.IndexedRecord;
import org.talend.components.snowflake.runtime.SnowflakeResultListener;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;

public class StorageResultListener extends SnowflakeResultListener {

    public StorageResultListener(TSnowflakeOutputProperties properties) {
        super(properties);
    }

    /**
     * Reads the reject schema again on each call, so every record matches whatever schema the
     * properties hold at that moment.
     */
    public void addError(StorageLoadingError error) {
        Schema rejectSchema = (Schema) properties.schemaReject.schema.getValue();
        IndexedRecord reject = new GenericData.Record(rejectSchema);
        // Fields are found by name, so the reject schema must define all nine names; a missing one
        // makes getField return null and pos() throw.
        reject.put(rejectSchema.getField("columnName").pos(),
                error.getProperty(LoadingError.ErrorProperty.COLUMN_NAME));
        reject.put(rejectSchema.getField("rowNumber").pos(),
                error.getProperty(LoadingError.ErrorProperty.ROW_NUMBER));
        reject.put(rejectSchema.getField("category").pos(),
                error.getProperty(LoadingError.ErrorProperty.CATEGORY));
        reject.put(rejectSchema.getField("character").pos(),
                error.getProperty(LoadingError.ErrorProperty.CHARACTER));
        reject.put(rejectSchema.getField("errorMessage").pos(),
                error.getProperty(LoadingError.ErrorProperty.ERROR));
        reject.put(rejectSchema.getField("byteOffset").pos(),
                error.getProperty(LoadingError.ErrorProperty.BYTE_OFFSET));
        reject.put(rejectSchema.getField("line").pos(),
                error.getProperty(LoadingError.ErrorProperty.LINE));
        reject.put(rejectSchema.getField("sqlState").pos(),
                error.getProperty(LoadingError.ErrorProperty.SQL_STATE));
        reject.put(rejectSchema.getField("code").pos(),
                error.getProperty(LoadingError.ErrorProperty.CODE));
        // Adds the record to the inherited errors collection, one entry per call.
        errors.add(reject);
    }
}
