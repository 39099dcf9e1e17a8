/*
 * Computes a modulo whose result takes the sign of the divisor, unlike BigDecimal.remainder, which
 * takes the sign of the dividend. The _mod suffix goes to the one-parameter base, and a zero
 * parameter is rejected before any calculation.
 */
package org.talend.components.processing.functions.math.modulo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.talend.components.processing.functions.AbstractMathOneParameterFunction;
import org.talend.components.processing.functions.math.ConstantUtilMath;

public class Modulo extends AbstractMathOneParameterFunction<ModuloConfiguration> {

    private static final long serialVersionUID = -2966574883388292643L;

    public Modulo(final ModuloConfiguration configuration) {
        super(configuration, "_mod");
    }

    @Override
    protected boolean checkParameterValue(BigDecimal parameterValue) {
        // A zero divisor is refused because BigDecimal.remainder would throw ArithmeticException
        // on it, and compareTo is used so that 0.00 also counts as zero.
        return BigDecimal.ZERO.compareTo(parameterValue) != 0;
    }

    @Override
    protected String calculateResult(BigDecimal columnValue, BigDecimal parameterValue) {
        return modulo(columnValue, parameterValue).toPlainString();
    }

    private BigDecimal modulo(BigDecimal value, BigDecimal mod) {
        int scale = 15;
        RoundingMode rm = ConstantUtilMath.ROUNDING_MODE;
        BigDecimal result = value.remainder(mod);
        // An exact division returns zero straight away, because adding mod below would otherwise
        // turn a zero remainder into mod itself.
        if (BigDecimal.ZERO.compareTo(result) == 0) {
            return BigDecimal.ZERO;
        }

        // When the signs of the value and the divisor differ, mod is added to the remainder. For
        // example, -7 mod 3 has a remainder of -1, which becomes 2, and 7 mod -3 has a remainder
        // of 1, which becomes -2.
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            if (mod.compareTo(BigDecimal.ZERO) > 0) {
                result = result.add(mod);
            }
        } else {
            if (mod.compareTo(BigDecimal.ZERO) < 0) {
                result = result.add(mod);
            }
        }
        // The result is rounded to 15 decimal places and its trailing zeros are removed, so 5.5
        // mod 2 yields 1.5.
        return result.setScale(scale, rm).stripTrailingZeros();
    }
}
