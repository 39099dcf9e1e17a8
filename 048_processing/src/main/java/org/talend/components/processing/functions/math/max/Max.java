/*
 * Returns, as text, the larger of a column value and a second value that the one-parameter parent
 * supplies.
 */
package org.talend.components.processing.functions.math.max;

import java.math.BigDecimal;

import org.apache.commons.math3.util.FastMath;
import org.talend.components.processing.functions.AbstractMathOneParameterFunction;

/**
 * Returns the max of a column and another column or a constant value.
 */
public class Max extends AbstractMathOneParameterFunction<MaxConfiguration> {

    private static final long serialVersionUID = -2738305312954176877L;

    public Max(final MaxConfiguration configuration) {
        super(configuration, "_max");
    }

    @Override
    protected String calculateResult(BigDecimal columnValue, BigDecimal parameterValue) {
        // Both values are turned into doubles first, so digits beyond double precision are lost.
        // For example, 2.5 and 3 give "3.0".
        return Double.toString(FastMath.max(columnValue.doubleValue(), parameterValue.doubleValue()));
    }
}
