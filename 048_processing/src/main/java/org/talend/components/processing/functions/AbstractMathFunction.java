package org.talend.components.processing.functions;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.number.BigDecimalParser;

/**
 * A convenience class for functions working on one column whose purpose its to apply a mathematical operation on a number
 */
@Slf4j
public abstract class AbstractMathFunction<C extends FunctionConfiguration> extends AbstractSimpleFunction<C> {

    private static final long serialVersionUID = 6624215051090093601L;

    /**
     * Constructor sets #configuration.
     */
    protected AbstractMathFunction(C configuration, String nameParam) {
        // The new numeric column is named from nameParam; whether it is created depends on the
        // configuration when it is a NewFieldConfiguration, otherwise always.
        super(configuration, nameParam, DataType.NUMERIC);
    }

    /**
     * Computes the result of the operation on the given number.
     */
    protected abstract String calculateResult(BigDecimal inputNumber);

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // nothing to do
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldToProcess) {
        // A null value or one that is not a parseable number yields an empty string rather than an
        // error, so a bad cell never stops the record.
        return Optional //
                .ofNullable(recordBuilder.getValue(fieldToProcess)) //
                .filter(NumericHelper::isBigDecimal) //
                .map(BigDecimalParser::toBigDecimal) //
                .map(v -> {
                    try {
                        return calculateResult(v);
                    } catch (Exception e) {
                        // Any failure of the operation, such as division by zero or overflow, is
                        // logged at debug level and also turns into an empty string.
                        log.debug("Unable to calculate action on {} due to an exception {}.", v, e);
                        return "";
                    }
                }) //
                .orElse("");
    }

}
