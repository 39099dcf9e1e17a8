/*
 * Computes the minimum across several numeric columns as a new numeric column named
 * min_of_columns. Instead of overriding apply, it supplies a binary operator that the multi-column
 * base uses to combine the values.
 */
package org.talend.components.processing.functions.math.mincolumns;

import java.util.Optional;
import java.util.function.DoubleBinaryOperator;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.math.AbstractMultiColumnMathFunction;
import org.talend.components.processing.functions.model.DataType;

public class MinColumns extends AbstractMultiColumnMathFunction<MinColumnsConfiguration> {

    private static final long serialVersionUID = -6697399085641482149L;

    protected static final String NEW_COLUMN_NAME = "min_of_columns";

    public MinColumns(final MinColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.NUMERIC));
    }

    @Override
    protected DoubleBinaryOperator getOperator() {
        // Double.min returns NaN if either argument is NaN, and it treats -0.0 as smaller than
        // 0.0.
        return Double::min;
    }

}
