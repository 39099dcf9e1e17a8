/*
 * Computes, for each processed column, the smaller of the column value and a parameter value, and
 * passes the _min suffix to the one-parameter math base.
 */
package org.talend.components.processing.functions.math.min;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathOneParameterFunction;

public class Min extends AbstractMathOneParameterFunction<MinConfiguration> {

    private static final long serialVersionUID = -2738305312954176877L;

    public Min(final MinConfiguration configuration) {
        super(configuration, "_min");
    }

    @Override
    protected String calculateResult(final BigDecimal columnValue, final BigDecimal parameterValue) {
        // The comparison is done in double precision, so very large or long-fraction values can
        // lose digits, and Double.toString renders min(3, 5) as "3.0".
        return Double.toString(FastMath.min(columnValue.doubleValue(), parameterValue.doubleValue()));
    }
}
