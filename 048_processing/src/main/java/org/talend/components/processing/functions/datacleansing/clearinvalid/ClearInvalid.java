/*
 * Column function that keeps a field's value when the inherited isValid check accepts it for that
 * record and otherwise returns an empty string; compile needs no per-stream setup.
 */
package org.talend.components.processing.functions.datacleansing.clearinvalid;

import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.RecordBuilder;

public class ClearInvalid extends AbstractSimpleFunction<ClearInvalidConfiguration> {

    private static final long serialVersionUID = -951040031594567331L;

    public ClearInvalid(final ClearInvalidConfiguration configuration) {
        super(configuration, false);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // nothing to do
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        // A rejected value becomes "" rather than null, so the cell is emptied but kept.
        return isValid(recordBuilder, fieldName) ? recordBuilder.getValue(fieldName) : "";
    }
}
