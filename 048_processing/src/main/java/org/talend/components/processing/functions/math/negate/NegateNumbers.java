/*
 * Negates a numeric column value and passes the suffix "_negate" to the base class.
 */
package org.talend.components.processing.functions.math.negate;

import java.math.BigDecimal;

import org.talend.components.processing.functions.AbstractMathFunction;

/**
 * Negation.
 *
 */
public class NegateNumbers extends AbstractMathFunction<NegateNumbersConfiguration> {

    private static final long serialVersionUID = -2494561992998275187L;

    public NegateNumbers(final NegateNumbersConfiguration configuration) {
        super(configuration, "_negate");
    }

    /**
     * String.valueOf uses BigDecimal.toString, which keeps the scale and can print exponents. For
     * example, 2.50 gives -2.50 and 1E+3 gives -1E+3.
     */
    @Override
    protected String calculateResult(BigDecimal numericValue) {
        return String.valueOf(numericValue.negate());
    }
}
