/*
 * Computes the square root of a numeric column value after narrowing it to double, and returns it
 * as text. The constructor passes the "_square_root" suffix to the base class.
 */
package org.talend.components.processing.functions.math.squareroot;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathFunction;

public class SquareRoot extends AbstractMathFunction<SquareRootConfiguration> {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 5597835415457349641L;

    public SquareRoot(final SquareRootConfiguration configuration) {
        super(configuration, "_square_root");
    }

    @Override
    protected String calculateResult(BigDecimal numericValue) {
        // A negative input yields an empty string instead of the NaN that sqrt would return. For
        // example, -4 gives "" and 9 gives "3.0". The value is converted to double twice, once for
        // the test and once for the root.
        return numericValue.doubleValue() < 0 ? ""
                : Double.toString(FastMath.sqrt(numericValue.doubleValue()));
    }

}
