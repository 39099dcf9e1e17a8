/*
 * Replaces the value of each processed field with its absolute value. It passes the suffix
 * _absolute and the STRING type to the parent. Values are parsed as BigDecimal, so no precision is
 * lost through doubles. Any value that is not numeric passes through untouched.
 */
package org.talend.components.processing.functions.math.absolute;

import java.math.BigDecimal;
import java.util.Optional;

import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.number.BigDecimalParser;

public class Absolute extends AbstractSimpleFunction<AbsoluteConfiguration> {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = -7976221845342018007L;

    public Absolute(final AbsoluteConfiguration configuration) {
        super(configuration, "_absolute", DataType.STRING);
    }

    @Override
    protected void compile(final RecordBuilder firstRecord) {
    }

    @Override
    protected String apply(final RecordBuilder recordBuilder, final String fieldName) {
        final String originalValue = recordBuilder.getValue(fieldName);

        // A null or non-numeric value is returned as it was. toPlainString avoids exponent
        // notation, so a value parsed as 1E+3 prints as 1000.
        return Optional.ofNullable(originalValue).filter(NumericHelper::isBigDecimal).map(BigDecimalParser::toBigDecimal)
                .map(BigDecimal::abs).map(BigDecimal::toPlainString).orElse(originalValue);
    }

    @Override
    protected boolean acceptFieldOnDatasetScope(final RecordBuilder recordBuilder, final String fieldName) {
        // Only fields typed float, double or integer qualify in dataset scope. This list matches
        // the AcceptedFields types on AbsoluteProcessor, so change both together.
        return recordBuilder.hasDataTypes(fieldName, DataType.FLOAT, DataType.DOUBLE, DataType.INTEGER);
    }
}
