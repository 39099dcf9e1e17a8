/*
 * Raises a numeric column value to a power taken from the configured parameter and returns the
 * result as text. The constructor passes the "_pow" suffix to the one-parameter math base class.
 */
package org.talend.components.processing.functions.math.pow;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathOneParameterFunction;

public class Pow extends AbstractMathOneParameterFunction<PowConfiguration> {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -3813893005274602239L;

    public Pow(final PowConfiguration configuration) {
        super(configuration, "_pow");
    }

    @Override
    protected String calculateResult(BigDecimal columnValue, BigDecimal parameterValue) {
        // Both operands are narrowed to double, so any precision beyond double is lost. For
        // example, 2 and 0.5 give "1.4142135623730951". A NaN result, such as -8 raised to 0.5, is
        // returned as the text "NaN".
        return Double
                .toString(FastMath.pow(columnValue.doubleValue(), parameterValue.doubleValue()));
    }
}
