/*
 * Assigns consecutive row ids 1, 2, 3 and so on to records in the order applyOnRecord sees them.
 * It is a record-level operation, so the per-field applyAndWriteOutput throws and the schema and
 * compile hooks are empty.
 */
package org.talend.components.processing.functions.metadata.setrowid;

import org.apache.commons.lang3.NotImplementedException;
import org.talend.components.processing.functions.AbstractBaseFunction;
import org.talend.components.processing.functions.model.RecordBuilder;

public class SetRowId extends AbstractBaseFunction<SetRowIdConfiguration> {

    /**
     * Per-instance counter; because it is transient, a deserialized copy starts again from 0.
     */
    private transient long sequence = 0;

    public SetRowId(SetRowIdConfiguration configuration) {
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
        // Pre-increment makes the first record's id 1 and the second 2, with no gaps.
        recordBuilder.setRowId(++sequence);
    }

    @Override
    protected void addEmptyValuesIfCreateNewColumn(RecordBuilder recordBuilder) {
    }

    @Override
    protected boolean acceptFieldOnDatasetScope(RecordBuilder recordBuilder, String fieldName) {
        return true;
    }
}
