// Stand-in for the maker's data-quality DurationConverter: converts a duration between time units
// (a year is 365 days, a month 30 days).
package org.talend.dataquality.converters;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.temporal.ChronoUnit;

public class DurationConverter {

    private final ChronoUnit from;

    private final ChronoUnit to;

    public DurationConverter(final ChronoUnit from, final ChronoUnit to) {
        this.from = from;
        this.to = to;
    }

    private static BigDecimal millis(final ChronoUnit unit) {
        switch (unit) {
        case YEARS:
            return BigDecimal.valueOf(365L * 24 * 3600 * 1000);
        case MONTHS:
            return BigDecimal.valueOf(30L * 24 * 3600 * 1000);
        default:
            return BigDecimal.valueOf(unit.getDuration().toMillis());
        }
    }

    public double convert(final double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || from == to) {
            return value;
        }
        return BigDecimal.valueOf(value).multiply(millis(from)).divide(millis(to), MathContext.DECIMAL64).doubleValue();
    }
}
