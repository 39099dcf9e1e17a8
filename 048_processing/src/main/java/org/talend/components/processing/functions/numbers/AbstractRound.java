package org.talend.components.processing.functions.numbers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.configuration.RoundConfiguration;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.number.BigDecimalParser;

/**
 * Define an ABSTRACT {@link AbstractRound}.
 * It is the common base of the rounding functions; subclasses provide the {@link RoundingMode}.
 *
 * @param <C> the type of configuration
 */
public abstract class AbstractRound<C extends RoundConfiguration> extends AbstractSimpleFunction<C> {

    private static final long serialVersionUID = -1615277853720264389L;

    /**
     * Number of decimals after the comma to keep
     */
    private Integer precision;

    /**
     * Constructor sets configuration in the abstract class.
     *
     * @param configuration the configuration
     */
    protected AbstractRound(final C configuration) {
        // A precision of 0 declares an INTEGER output column; any other configured precision,
        // including a negative one, declares DOUBLE.
        super(
                configuration,
                "_rounded",
                (configuration.getPrecision() == 0) ? DataType.INTEGER : DataType.DOUBLE);
    }

    @Override
    protected void compile(final RecordBuilder recordBuilder) {
        // Negative precision is clamped to 0, so values are never rounded to tens or hundreds.
        precision = Math.max(
                0,
                configuration.getPrecision()
        );
    }

    @Override
    protected String apply(final RecordBuilder recordBuilder,
                           final String fieldName) {
        final String originalValue = recordBuilder.getValue(fieldName);
        // Null and non-numeric values are returned unchanged; e.g. precision 2 with HALF_UP turns
        // "3.14159" into "3.14".
        return Optional.ofNullable(originalValue)
                .filter(NumericHelper::isBigDecimal)
                .map(BigDecimalParser::toBigDecimal)
                .map(this::setBigDecimalScale)
                .map(BigDecimal::toString)
                .orElse(originalValue);
    }

    /**
     * setScale also pads, so "1.5" with precision 3 becomes "1.500".
     */
    private BigDecimal setBigDecimalScale(final BigDecimal bd) {
        return bd.setScale(
                precision,
                getRoundingMode()
        );
    }

    /**
     * Retrieve the appropriate {@link RoundingMode} from the function's configuration.
     *
     * @return the appropriate {@link RoundingMode}
     */
    protected abstract RoundingMode getRoundingMode();
}
