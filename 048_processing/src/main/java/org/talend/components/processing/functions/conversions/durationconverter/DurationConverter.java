/*
 * Converts a numeric duration from one time unit to another by wrapping the data-quality library's
 * duration converter. compile builds that converter from the configured units and getConvert
 * applies it, so compile must run before any conversion.
 */
package org.talend.components.processing.functions.conversions.durationconverter;

import java.math.BigDecimal;

import org.talend.components.processing.functions.AbstractConverterFunction;
import org.talend.components.processing.functions.model.RecordBuilder;

public class DurationConverter extends AbstractConverterFunction<DurationConverterConfiguration> {

    private static final long serialVersionUID = -7270378486243511042L;

    private transient org.talend.dataquality.converters.DurationConverter converter;

    public DurationConverter(final DurationConverterConfiguration configuration) {
        // The string passed to the superclass is "_in_" plus the target constant's exact name; for
        // example, HOURS gives "_in_HOURS".
        super(configuration, "_in_" + configuration.getToUnit().name());
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        converter = new org.talend.dataquality.converters.DurationConverter(configuration.getFromUnit().getValue(), configuration.getToUnit().getValue());
    }

    @Override
    protected Integer getPrecision() {
        return configuration.getPrecision();
    }

    @Override
    protected double getConvert(BigDecimal valueFrom) {
        // The BigDecimal is narrowed to a double before conversion.
        return converter.convert(valueFrom.doubleValue());
    }
}
