/*
 * Removes whole records whose row id is in the configured list. It works per record instead of per
 * field, so the schema, compile and empty-value hooks do nothing, and the per-field
 * applyAndWriteOutput throws NotImplementedException. Every field is accepted on dataset scope.
 */
package org.talend.components.processing.functions.metadata.deleterow;

import java.util.Arrays;

import org.apache.commons.lang3.NotImplementedException;
import org.talend.components.processing.functions.AbstractBaseFunction;
import org.talend.components.processing.functions.model.RecordBuilder;

public class DeleteRow extends AbstractBaseFunction<DeleteRowConfiguration> {

    public DeleteRow(DeleteRowConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
    }

    @Override
    protected void addFieldsToSchema(RecordBuilder firstRecord) {
    }

    @Override
    protected void applyAndWriteOutput(RecordBuilder recordBuilder, String fieldToProcess) {
        throw new NotImplementedException();
    }

    @Override
    protected void applyOnRecord(RecordBuilder recordBuilder) {
        // Records whose id is not listed pass through untouched.
        if(toDelete(recordBuilder)){
            recordBuilder.delete();
        }
    }

    @Override
    protected void addEmptyValuesIfCreateNewColumn(RecordBuilder recordBuilder) {
    }

    /**
     * Linear scan of the configured ids, e.g. rowsToProcess {3, 7} deletes only the record with
     * row id 7 among rows 5 to 7; an empty array deletes nothing.
     */
    private boolean toDelete(RecordBuilder recordBuilder){
        return Arrays.stream(configuration.getRowsToProcess())
                     .anyMatch(rowId -> rowId == recordBuilder.getRowId());
    }

    @Override
    protected boolean acceptFieldOnDatasetScope(RecordBuilder recordBuilder, String fieldName) {
        return true;
    }
}
