/*
 * Computes the sine of a numeric column value, treated as radians after narrowing to double, and
 * returns it as text. The constructor passes the "_sin" suffix to the base class.
 */
package org.talend.components.processing.functions.math.sin;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathFunction;

public class Sin extends AbstractMathFunction<SinConfiguration> {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 4521795944769534359L;

    public Sin(final SinConfiguration configuration) {
        super(configuration, "_sin");
    }

    @Override
    protected String calculateResult(BigDecimal numericValue) {
        double result = FastMath.sin(numericValue.doubleValue());
        // The BigDecimal can become NaN only when it is too large for a double and overflows to
        // infinity. That NaN is returned as an empty string. For example, 0 gives "0.0".
        return Double.isNaN(result) ? "" : Double.toString(result);
    }

}
