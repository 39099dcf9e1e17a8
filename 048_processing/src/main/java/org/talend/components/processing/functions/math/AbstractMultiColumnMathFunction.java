/*
 * Combines the values of several configured fields of one record into a single numeric string. The
 * record-level apply gathers the non-empty values of fieldsToProcess in their configured order and
 * checks that every one parses as a decimal. It then converts them and folds them as doubles with
 * the operator a subclass supplies. Subclasses either override getOperator or replace the
 * list-level apply outright. Any non-numeric value or any exception along the way yields an empty
 * string.
 */
package org.talend.components.processing.functions.math;

import java.math.BigDecimal;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.DoubleBinaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.talend.components.processing.functions.AbstractMultiColumnFunction;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.number.BigDecimalParser;
import org.talend.sdk.component.api.record.Schema;

public abstract class AbstractMultiColumnMathFunction<C extends FunctionConfiguration>
        extends AbstractMultiColumnFunction<C> {

    protected AbstractMultiColumnMathFunction(final C configuration) {
        super(configuration);
    }

    @Override
    protected void compile(final RecordBuilder firstRecord) {

    }

    @Override
    protected final String apply(final RecordBuilder recordBuilder) {
        try {
            final List<String> nonEmptyList = getNonEmptyList(recordBuilder);

            // An empty list passes allNumbers, because allMatch on an empty stream is true, and
            // then falls through to an empty reduction that returns "".
            return allNumbers(nonEmptyList) ? apply(getDecimalStream(nonEmptyList)) : "";
        } catch (Exception e) {
            return "";
        }
    }

    protected String apply(final List<BigDecimal> list) {

        // There is no identity value, so a single value comes back unchanged and no values give an
        // empty OptionalDouble. With a summing operator, 2 and 3 give 5.0, and stripping trailing
        // zeros prints "5".
        final OptionalDouble result = list.stream().mapToDouble(BigDecimal::doubleValue).reduce(getOperator());

        return result.isPresent() ? BigDecimal.valueOf(result.getAsDouble()).stripTrailingZeros().toPlainString() : "";

    }

    private boolean allNumbers(final List<String> nonEmptyList) {
        return nonEmptyList.stream().allMatch(NumericHelper::isBigDecimal);
    }

    private List<String> getNonEmptyList(final RecordBuilder recordBuilder) {
        // Null and empty values are dropped here, so they neither count as numbers nor block the
        // result.
        return fieldsToProcess.stream()
                .map(Schema.Entry::getName)
                .map(recordBuilder::getValue)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    private List<BigDecimal> getDecimalStream(final List<String> nonEmptyList) {
        return nonEmptyList.stream()
                .map(BigDecimalParser::toBigDecimal)
                .collect(Collectors.toList());
    }

    protected DoubleBinaryOperator getOperator() {
        // Subclasses that keep the inherited list-level apply must override this method.
        throw new NotImplementedException();
    }

}
