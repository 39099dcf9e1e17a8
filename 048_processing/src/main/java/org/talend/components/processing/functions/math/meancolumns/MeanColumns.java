/*
 * Averages several column values with exact BigDecimal arithmetic and writes the result as plain
 * text into a new numeric column. apply replaces the parent's handling with its own sum and
 * divide.
 */
package org.talend.components.processing.functions.math.meancolumns;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.math.AbstractMultiColumnMathFunction;
import org.talend.components.processing.functions.model.DataType;

/**
 * Returns the mean of several columns.
 */
public class MeanColumns extends AbstractMultiColumnMathFunction<MeanColumnsConfiguration> {

    private static final long serialVersionUID = 7474572420559536239L;

    protected static final String NEW_COLUMN_NAME = "mean_of_columns";

    /**
     * The number of digits kept after the decimal point in the quotient, before trailing zeros are
     * stripped.
     */
    private static final int SCALE = 15;

    private static final RoundingMode RM = RoundingMode.HALF_EVEN;

    public MeanColumns(final MeanColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.NUMERIC));
    }

    @Override
    protected String apply(List<BigDecimal> values) {
        // With no values there is nothing to average, and this also avoids dividing by zero.
        if (values.isEmpty()) {
            return "";
        }
        // The sum is exact in BigDecimal, so it cannot overflow or round.
        BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

        // For 1, 2 and 2 the sum is 5, and 5/3 at scale 15 with HALF_EVEN gives 1.666666666666667.
        // For 1 and 3 the result 2.000… is stripped to "2". toPlainString keeps 10 from printing
        // as "1E+1".
        return sum.divide(BigDecimal.valueOf(values.size()), SCALE, RM).stripTrailingZeros().toPlainString();
    }
}
