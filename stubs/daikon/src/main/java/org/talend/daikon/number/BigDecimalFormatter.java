// Stand-in for the maker's utility BigDecimalFormatter.
package org.talend.daikon.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class BigDecimalFormatter {

    private BigDecimalFormatter() {
    }

    public static String format(final BigDecimal value, final DecimalFormat format) {
        synchronized (format) {
            return format.format(value);
        }
    }
}
