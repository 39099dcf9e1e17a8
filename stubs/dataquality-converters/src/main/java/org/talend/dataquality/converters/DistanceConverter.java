// Stand-in for the maker's data-quality DistanceConverter: converts a distance between two units.
package org.talend.dataquality.converters;

import java.math.BigDecimal;

public class DistanceConverter {

    private final DistanceEnum from;

    private final DistanceEnum to;

    public DistanceConverter(final DistanceEnum from, final DistanceEnum to) {
        this.from = from;
        this.to = to;
    }

    public double convert(final double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || from == to) {
            return value;
        }
        return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(from.getMeters()))
                .divide(BigDecimal.valueOf(to.getMeters()), java.math.MathContext.DECIMAL64).doubleValue();
    }
}
