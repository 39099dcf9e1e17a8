/*
 * Converts a numeric temperature between Fahrenheit, Celsius and Kelvin using the
 * units-of-measurement API. compile asks the source unit for a UnitConverter to the target unit,
 * and getConvert applies it to each value as a double, so compile must run first. The field is
 * transient and stays null after deserialization until compile runs again.
 */
package org.talend.components.processing.functions.conversions.temperaturesconverter;

import java.math.BigDecimal;

import javax.measure.UnitConverter;

import org.talend.components.processing.functions.AbstractConverterFunction;
import org.talend.components.processing.functions.model.RecordBuilder;

public class TemperaturesConverter extends AbstractConverterFunction<TemperaturesConverterConfiguration> {

    private static final long serialVersionUID = -6940070582798267956L;

    private transient UnitConverter converter;

    public TemperaturesConverter(final TemperaturesConverterConfiguration configuration) {
        // The suffix capitalizes only the first letter of the target name; for example, CELSIUS
        // gives "_in_Celsius".
        super(configuration, "_in_" + configuration.getToUnit().name().substring(0, 1).toUpperCase() + configuration.getToUnit().name().substring(1).toLowerCase());
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        converter = configuration.getFromUnit().getJavaUnit().getConverterTo(configuration.getToUnit().getJavaUnit());
    }

    @Override
    protected Integer getPrecision() {
        return configuration.getPrecision();
    }

    @Override
    protected double getConvert(BigDecimal valueFrom) {
        return converter.convert(valueFrom.doubleValue());
    }
}
