/*
 * Computes the cosine of a numeric value, read as radians, for the math-function base class, with
 * results under the _cos suffix.
 */
package org.talend.components.processing.functions.math.cos;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathFunction;

public class Cos extends AbstractMathFunction<CosConfiguration> {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = 4521795944769534359L;

    public Cos(final CosConfiguration configuration) {
        super(configuration, "_cos");
    }

    @Override
    protected String calculateResult(final BigDecimal numericValue) {
        final double result = FastMath.cos(numericValue.doubleValue());

        // An infinite input gives NaN, which becomes "". Tiny results print in exponent form.
        return Double.isNaN(result) ? "" : Double.toString(result);
    }

}
