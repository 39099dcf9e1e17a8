/*
 * Adds the values of several selected columns together. The class supplies Double::sum as the
 * combining operator and declares a new numeric column named "sum_columns" for the result. Column
 * selection and record handling are left to the multi-column base class.
 */
package org.talend.components.processing.functions.math.sumcolumns;

import java.util.Optional;
import java.util.function.DoubleBinaryOperator;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.math.AbstractMultiColumnMathFunction;
import org.talend.components.processing.functions.model.DataType;

/**
 * SumColumns function class.
 *
 * Sum multiple columns together.
 */
public class SumColumns extends AbstractMultiColumnMathFunction<SumColumnsConfiguration> {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -6165456665043853419L;

    /** Name of the new column created by the operation. */
    protected static final String NEW_COLUMN_NAME = "sum_columns";

    public SumColumns(final SumColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        // The result is always present: this function always reports one created column, named
        // sum_columns, with type NUMERIC.
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.NUMERIC));
    }

    @Override
    protected DoubleBinaryOperator getOperator() {
        // Double::sum adds two doubles; for example, 1.5 and 2 give 3.5. An infinite or NaN
        // operand carries through into the sum.
        return Double::sum;
    }

}
