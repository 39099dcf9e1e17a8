/*
 * Computes the natural logarithm of a numeric column value and passes the suffix
 * "_natural_logarithm" to the base class.
 */
package org.talend.components.processing.functions.math.naturallogarithm;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathFunction;

/**
 * Natural Logarithm Numbers function.
 * This function calculate the natural logarithm of a column.
 */
public class NaturalLogarithm extends AbstractMathFunction<NaturalLogarithmConfiguration> {

    private static final long serialVersionUID = -6990813859403835959L;

    public NaturalLogarithm(final NaturalLogarithmConfiguration configuration) {
        super(configuration, "_natural_logarithm");
    }

    @Override
    protected String calculateResult(BigDecimal numericValue) {
        // The value is converted to double, so precision beyond a double is lost. A negative input
        // gives NaN, which becomes an empty string, 0 gives "-Infinity" and 1 gives "0.0".
        double result = FastMath.log(numericValue.doubleValue());
        return Double.isNaN(result) ? "" : Double.toString(result);
    }
}
