/*
 * Converts numeric distance values between units for the converter base class. compile creates a
 * data-quality converter for the configured source and target units. For each value, getConvert
 * turns the BigDecimal into a double and converts it, and getPrecision supplies the configured
 * number of digits for the result.
 */
package org.talend.components.processing.functions.conversions.distanceconverter;

import java.math.BigDecimal;

import org.talend.components.processing.functions.AbstractConverterFunction;
import org.talend.components.processing.functions.model.RecordBuilder;

/**
 * Distance converter.
 */
public class DistanceConverter extends AbstractConverterFunction<DistanceConverterConfiguration> {

    private static final long serialVersionUID = 4028039450819221927L;

    /**
     * Created by compile and used by getConvert, which therefore needs compile to have run first;
     * it is transient and not serialized.
     */
    private transient org.talend.dataquality.converters.DistanceConverter converter;

    /**
     * Create the {@link org.talend.components.processing.functions.Function} of the DistanceConverter.
     *
     * @param configuration the function configuration.
     */
    public DistanceConverter(final DistanceConverterConfiguration configuration) {
        // The suffix uses the target name as is, not lower-cased, so KILOMETER gives
        // "_in_KILOMETER".
        super(configuration, "_in_" + configuration.getToUnit().name());
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        this.converter = new org.talend.dataquality.converters.DistanceConverter(
                configuration.getFromUnit().getValue(),
                configuration.getToUnit().getValue());
    }

    @Override
    protected Integer getPrecision() {
        return configuration.getPrecision();
    }

    @Override
    protected double getConvert(BigDecimal valueFrom) {
        // The conversion is done in double arithmetic, so digits beyond a double's precision in
        // the BigDecimal are lost.
        return converter.convert(valueFrom.doubleValue());
    }

}
