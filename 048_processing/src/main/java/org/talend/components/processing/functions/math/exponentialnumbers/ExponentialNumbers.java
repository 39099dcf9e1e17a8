/*
 * Computes e raised to a numeric value for the math-function base class, with results under the
 * _exponential suffix.
 */
package org.talend.components.processing.functions.math.exponentialnumbers;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathFunction;

public class ExponentialNumbers extends AbstractMathFunction<ExponentialNumbersConfiguration> {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = -1021061264695141901L;

    public ExponentialNumbers(ExponentialNumbersConfiguration configuration) {
        super(configuration, "_exponential");
    }

    @Override
    protected String calculateResult(BigDecimal numericValue) {
        // With no NaN check, overflow shows in the text. exp(1) gives 2.718281828459045, an input
        // of 710 or more gives "Infinity", and a large negative input gives "0.0".
        return String.valueOf(FastMath.exp(numericValue.doubleValue()));
    }

}
