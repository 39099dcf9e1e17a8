/*
 * Counts the characters of each processed field value and returns the count as text; the
 * constructor passes the "_length" suffix and the INTEGER type to the base class.
 */
package org.talend.components.processing.functions.strings.computelength;

import java.util.Optional;

import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

public class ComputeLength extends AbstractSimpleFunction<ComputeLengthConfiguration> {

    private static final long serialVersionUID = 814063625454038103L;

    public ComputeLength(final ComputeLengthConfiguration configuration) {
        super(configuration, "_length", DataType.INTEGER);
    }

    @Override
    protected boolean isCreateNewField() {
        return true;
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {

    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        // Counts Unicode code points, not chars, so "abc" gives "3" and a surrogate-pair emoji
        // counts as 1; a null value gives "0".
        return Optional
                .ofNullable(recordBuilder.getValue(fieldName))
                .map(value -> String.valueOf(value.codePointCount(0, value.length())))
                .orElse("0");
    }
}
