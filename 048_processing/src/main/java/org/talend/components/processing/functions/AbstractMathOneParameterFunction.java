/*
 * Applies a numeric operation to the processed field's value and one parameter, which comes either
 * from a constant in the configuration or from another field of the same record. compile runs on
 * the first record: it checks the selected field and, when the parameter is a constant, parses and
 * filters that constant once. apply then gets the parameter for each record and passes both
 * numbers to calculateResult. If either number is missing, cannot be extracted, or is rejected by
 * checkParameterValue, the result is an empty string.
 */
package org.talend.components.processing.functions;

import java.math.BigDecimal;
import java.util.Optional;

import org.talend.components.processing.functions.configuration.MathOneParameterConfiguration;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

public abstract class AbstractMathOneParameterFunction<C extends MathOneParameterConfiguration>
        extends AbstractSimpleFunction<C> {

    private static final long serialVersionUID = -8492252613047093061L;

    /**
     * Set only in compile, and only when the parameter is a constant; getParameterValue reads it
     * only in that case. Being transient, it is not serialized and is rebuilt by compile.
     */
    private transient Optional<BigDecimal> constantParameterValue;

    /**
     * Constructor sets #configuration.
     *
     * @param configuration
     */
    protected AbstractMathOneParameterFunction(final C configuration, final String nameParam) {
        // The create-new-field flag comes from the configuration, so nameParam and the NUMERIC
        // type are required only when a new field is created.
        super(configuration, configuration.getCreateNewField(), nameParam, DataType.NUMERIC);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        configuration.checkSelectedFieldParameter(firstRecord);

        if (!configuration.isOtherField()) {
            this.constantParameterValue = NumericHelper.extractNumber(configuration.getConstantValue()) //
                    .filter(this::checkParameterValue);
        }
    }

    /**
     * Hook for subclasses to reject parameter values; a rejected value is treated like a missing
     * one and leads to an empty result. The default accepts every value.
     */
    protected boolean checkParameterValue(BigDecimal parameterValue) {
        return true;
    }

    protected Optional<BigDecimal> getParameterValue(RecordBuilder recordBuilder) {
        return configuration.isOtherField()
                ? NumericHelper.extractNumber(
                        recordBuilder.getValue(configuration.getSelectedField())) //
                        .filter(this::checkParameterValue)
                : constantParameterValue;
    }

    protected abstract String calculateResult(BigDecimal inputNumber, BigDecimal parameterValue);

    @Override
    protected String apply(final RecordBuilder recordBuilder, final String fieldToProcess) {
        // Here `original` holds the parameter value and `parameter` holds the processed field's
        // number, so calculateResult receives the field's number first and the parameter second,
        // matching its signature.
        return getParameterValue(recordBuilder)
                .flatMap(original -> NumericHelper
                        .extractNumber(recordBuilder.getValue(fieldToProcess)).map(parameter -> {
                            String result = calculateResult(parameter, original);
                            return result;
                        }))
                .orElse("");
    }
}
