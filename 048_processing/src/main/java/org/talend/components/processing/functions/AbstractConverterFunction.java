/*
 * Base of one-column unit converters. apply parses the cell with NumericHelper, hands the number
 * to the subclass's getConvert, and writes the result as plain text rounded half-up to
 * getPrecision decimals. Every subclass is declared with the NUMERIC data type through this
 * constructor.
 */
package org.talend.components.processing.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

/**
 * One-column unit conversion: a number is converted and rounded to the configured precision; a cell
 * that is no number gives "".
 */
@Slf4j
public abstract class AbstractConverterFunction<C extends FunctionConfiguration> extends AbstractSimpleFunction<C> {

    private static final long serialVersionUID = 1L;

    protected AbstractConverterFunction(final C configuration, final String nameParam) {
        super(configuration, nameParam, DataType.NUMERIC);
    }

    protected abstract Integer getPrecision();

    protected abstract double getConvert(BigDecimal valueFrom);

    @Override
    protected String apply(final RecordBuilder recordBuilder, final String fieldToProcess) {
        return NumericHelper.extractNumber(recordBuilder.getValue(fieldToProcess)).map(value -> {
            final double converted = getConvert(value);
            // NaN and infinity cannot become a BigDecimal, so they give an empty cell instead of
            // an exception.
            if (Double.isNaN(converted) || Double.isInfinite(converted)) {
                log.debug("Conversion of {} gives {}", value, converted);
                return "";
            }
            // A null precision means one decimal, so 37.777 is written 37.8.
            final int precision = getPrecision() == null ? 1 : getPrecision();
            // toPlainString writes the number without exponent notation.
            return BigDecimal.valueOf(converted).setScale(precision, RoundingMode.HALF_UP).toPlainString();
        }).orElse("");
    }
}
