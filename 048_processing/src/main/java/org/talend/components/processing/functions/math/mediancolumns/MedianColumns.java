/*
 * Computes the median of the numeric values of several columns and returns it as text for a new
 * numeric column named median_of_columns. apply converts the list to doubles, takes their median
 * with Guava Quantiles and formats the result as a plain decimal string.
 */
package org.talend.components.processing.functions.math.mediancolumns;

import com.google.common.math.Quantiles;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.math.AbstractMultiColumnMathFunction;
import org.talend.components.processing.functions.model.DataType;

public class MedianColumns extends AbstractMultiColumnMathFunction<MedianColumnsConfiguration> {

    private static final long serialVersionUID = -1096853948241206149L;

    protected static final String NEW_COLUMN_NAME = "median_of_columns";

    public MedianColumns(final MedianColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.NUMERIC));
    }

    @Override
    protected String apply(final List<BigDecimal> values) {
        double[] doubleValues = values.stream().mapToDouble(BigDecimal::doubleValue).toArray();
        // An empty list yields an empty string because Quantiles cannot compute the median of no
        // values. Otherwise an even count is averaged: for 1, 3, 4 and 10 the result is (3 + 4) /
        // 2 = 3.5, and a median of 2.0 prints as "2" after stripTrailingZeros.
        return ArrayUtils.isEmpty(doubleValues) ? ""
                : BigDecimal.valueOf(Quantiles.median().compute(doubleValues)).stripTrailingZeros().toPlainString();
    }
}
