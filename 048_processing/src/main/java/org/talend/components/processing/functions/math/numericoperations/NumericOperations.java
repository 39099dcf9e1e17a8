/*
 * Applies one arithmetic operator to each processed field, using either a constant operand or the
 * value of another field in the same record. compile checks the configuration against the first
 * record. apply reads both operands and hands them to compute, which parses them as BigDecimal and
 * returns a normalized plain string. Any null, non-numeric or failing operand yields an empty
 * string instead of an exception. createdFieldInfo names the optional new field after the
 * operation.
 */
package org.talend.components.processing.functions.math.numericoperations;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.math.ConstantUtilMath;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.number.BigDecimalParser;

@Slf4j
public class NumericOperations extends AbstractSimpleFunction<NumericOperationsConfiguration> {

    private static final long serialVersionUID = -8239786926500514015L;

    public NumericOperations(final NumericOperationsConfiguration configuration) {
        super(configuration);
    }

    /**
     * The result comes straight from the configuration's createNewField option, which defaults to
     * false.
     */
    @Override
    protected boolean isCreateNewField() {
        return configuration.getCreateNewField();
    }

    @Override
    protected Pair<String, DataType> createdFieldInfo(final RecordBuilder recordBuilder, final String fieldName) {
        // The suffix is operator symbol plus operand: for field price, PLUS and constant 10 it is
        // " + 10". In other-field mode it uses the selected field's original name instead of a
        // constant.
        String suffix = " " + configuration.getOperator().getOper() + " " + (configuration.isOtherField()
                ? getOriginalFieldName(recordBuilder, configuration.getSelectedField())
                : configuration.getOperand());
        return Pair.of(concatFieldToProcessOriginalFieldNameWith(recordBuilder, fieldName, suffix), DataType.NUMERIC);
    }

    @Override
    protected void compile(final RecordBuilder firstRecord) {
        // Validation runs against the first record, so a selected field can be checked before any
        // value is computed.
        configuration.checkSelectedFieldParameter(firstRecord);
        // In constant mode a blank operand is rejected through
        // BadConfigurationException.assertNotBlank. In other-field mode the operand is not
        // checked.
        if (!configuration.isOtherField()) {
            BadConfigurationException.assertNotBlank(configuration.getOperand(), "Bad function configuration: operand");
        }
    }

    @Override
    protected String apply(final RecordBuilder recordBuilder, final String fieldName) {
        String originalValue = recordBuilder.getValue(fieldName);
        // In other-field mode the second operand is read from the same record for every row, so
        // its value can differ from one record to the next.
        String referenceValue = configuration.isOtherField() ? recordBuilder.getValue(configuration.getSelectedField())
                : configuration.getOperand();
        // A missing value on either side gives an empty result without calling compute.
        return (originalValue != null && referenceValue != null) ? compute(originalValue, configuration.getOperator(), referenceValue)
                : "";
    }

    /**
     * Both strings must pass NumericHelper.isBigDecimal before they are parsed, so text such as
     * abc gives an empty string.
     */
    protected String compute(final String stringOperandOne, final NumericOperationsConfiguration.Operator operator,
            final String stringOperandTwo) {
        if (NumericHelper.isBigDecimal(stringOperandOne) && NumericHelper.isBigDecimal(stringOperandTwo)) {
            try {
                BigDecimal operandOne = BigDecimalParser.toBigDecimal(stringOperandOne);
                BigDecimal operandTwo = BigDecimalParser.toBigDecimal(stringOperandTwo);
                BigDecimal toReturn;
                switch (operator) {
                case PLUS:
                    toReturn = operandOne.add(operandTwo);
                    break;
                case MULTIPLY:
                    toReturn = operandOne.multiply(operandTwo);
                    break;
                case MINUS:
                    toReturn = operandOne.subtract(operandTwo);
                    break;
                case DIVIDE:
                    // Division keeps 15 decimals using the shared rounding mode. Dividing by zero
                    // throws ArithmeticException, which the catch below turns into an empty
                    // string.
                    toReturn = operandOne.divide(operandTwo, 15, ConstantUtilMath.ROUNDING_MODE);
                    break;
                default:
                    return "";
                }
                // Every result is rounded to 15 decimals, then stripped and printed without an
                // exponent. For example, 1.5 x 2 gives 3.0, which becomes "3", and 1 / 4 gives
                // "0.25".
                return toReturn.setScale(15, ConstantUtilMath.ROUNDING_MODE).stripTrailingZeros().toPlainString();
            } catch (ArithmeticException e) {
                // Failures are only logged at debug level, so a bad row is reported as an empty
                // value and processing goes on.
                log.debug("Unable to compute with operands {}, {} and operator {} due to exception {}.", stringOperandOne,
                        stringOperandTwo, operator, e);
                return "";

            } catch (Exception e) {
                // Unexpected another exception is raised
                log.debug("Unable to compute with operands {}, {} and operator {} due to an unknown exception {}.", stringOperandOne,
                        stringOperandTwo, operator, e);
                return "";
            }
        }
        return "";
    }

}
