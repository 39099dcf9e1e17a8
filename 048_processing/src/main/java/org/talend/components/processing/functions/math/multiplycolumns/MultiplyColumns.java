/*
 * Multiplies the values of several selected columns into one product, stored in a new NUMERIC
 * column with a fixed name.
 */
package org.talend.components.processing.functions.math.multiplycolumns;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.math.AbstractMultiColumnMathFunction;
import org.talend.components.processing.functions.model.DataType;

public class MultiplyColumns extends AbstractMultiColumnMathFunction<MultiplyColumnsConfiguration> {

    private static final long serialVersionUID = -7342752278180117590L;

    protected static final String NEW_COLUMN_NAME = "multiply_columns";

    public MultiplyColumns(final MultiplyColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.NUMERIC));
    }

    /**
     * Starting the reduction at ONE returns a single value unchanged, and an empty list gives an
     * empty string. Example: 2 and 50 give 100, which stripTrailingZeros turns into 1E+2 and
     * toPlainString prints as 100.
     */
    @Override
    protected String apply(List<BigDecimal> values) {
        return values.isEmpty() ? "" : values.stream().reduce(BigDecimal.ONE, (a, b) -> a.multiply(b))
                .stripTrailingZeros().toPlainString();
    }
}
