/*
 * Takes the maximum across several columns. It names a new numeric output column and supplies a
 * binary operator that the multi-column parent uses on the values.
 */
package org.talend.components.processing.functions.math.maxcolumns;

import java.util.Optional;
import java.util.function.DoubleBinaryOperator;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.math.AbstractMultiColumnMathFunction;
import org.talend.components.processing.functions.model.DataType;

/**
 * Returns the maximum over several columns.
 */
public class MaxColumns extends AbstractMultiColumnMathFunction<MaxColumnsConfiguration> {

    private static final long serialVersionUID = 8744110550912249214L;

    /**
     * Fixed name of the created column, paired with DataType.NUMERIC in createdFieldInfo.
     */
    protected static final String NEW_COLUMN_NAME = "max_of_columns";

    public MaxColumns(final MaxColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.NUMERIC));
    }

    @Override
    protected DoubleBinaryOperator getOperator() {
        // Double.max returns NaN if either operand is NaN, and it ranks -0.0 below 0.0.
        return Double::max;
    }
}
