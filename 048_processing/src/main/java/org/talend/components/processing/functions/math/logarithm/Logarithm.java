/*
 * Computes the base-10 logarithm of one numeric column value and returns it as text; the string
 * "_logarithm" is handed to the parent constructor.
 */
package org.talend.components.processing.functions.math.logarithm;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathFunction;

/**
 * Compute the base 10 logarithm from an input column.
 */
public class Logarithm extends AbstractMathFunction<LogarithmConfiguration> {

    private static final long serialVersionUID = -1247659249546099228L;

    public Logarithm(final LogarithmConfiguration configuration) {
        super(configuration, "_logarithm");
    }

    @Override
    protected String calculateResult(BigDecimal numericValue) {
        double result = FastMath.log10(numericValue.doubleValue());
        // Zero gives "-Infinity", and a negative input gives NaN, which is turned into an empty
        // string instead.
        return Double.isNaN(result) ? "" : Double.toString(result);
    }
}
