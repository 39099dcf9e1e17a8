package org.talend.components.processing.functions.numbers.changenumberformat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.helper.NumericHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.number.BigDecimalFormatter;
import org.talend.daikon.number.BigDecimalParser;

/**
 * Define a {@link ChangeNumberFormat} algorithm.
 * It change the format of the value in every record.
 */
@Slf4j
public class ChangeNumberFormat extends AbstractSimpleFunction<ChangeNumberFormatConfiguration> {

    private static final long serialVersionUID = 5361115958642546947L;

    /**
     * Basic constants for the {@link DecimalFormatSymbols}
     */
    private static final char CHAR_COMMA_NUMBER_SEPARATOR = ',';

    private static final char CHAR_DOT_NUMBER_SEPARATOR = '.';

    /**
     * The apostrophe is the grouping separator for CH_SEPARATORS, CH_PATTERN and the QUOTE option.
     */
    private static final char CHAR_GROUPING_SEPARATOR = 39; //apostroph'

    private static final String COMMA_NUMBER_SEPARATOR = ",";

    private static final String DOT_NUMBER_SEPARATOR = ".";

    /**
     * Switzerland specific pattern: 1'234'567.89, the separators set here since the fr-CH locale data differs by JDK.
     */
    private static final DecimalFormat CH_DECIMAL_PATTERN = new DecimalFormat(
            "#,##0.##",
            DecimalFormatSymbols.getInstance(new Locale("FR", "CH")));

    static {
        final DecimalFormatSymbols chSymbols = CH_DECIMAL_PATTERN.getDecimalFormatSymbols();
        chSymbols.setDecimalSeparator(CHAR_DOT_NUMBER_SEPARATOR);
        chSymbols.setGroupingSeparator(CHAR_GROUPING_SEPARATOR);
        CH_DECIMAL_PATTERN.setDecimalFormatSymbols(chSymbols);
    }

    /**
     * Target number format.
     */
    private DecimalFormat compiledTargetFormat;

    /**
     * SOURCE number separators.
     */
    private String decimalSeparatorFrom;

    /**
     * SOURCE number separators.
     */
    private String groupingSeparatorFrom;

    /**
     * Set in compile; apply compares each parsed value against it.
     */
    private BigDecimal maxNumberValue;

    public ChangeNumberFormat(final ChangeNumberFormatConfiguration configuration) {
        super(configuration,
                "_formatted",
              DataType.STRING);
    }

    @Override
    protected boolean acceptFieldOnDatasetScope(final RecordBuilder recordBuilder,
                                                final String fieldName) {
        // Only fields typed as float, double or integer are processed.
        return recordBuilder.hasDataTypes(
                fieldName,
                DataType.FLOAT,
                DataType.DOUBLE,
                DataType.INTEGER);
    }

    /**
     * Setup the SOURCE and the TARGET number separators.
     * They are copied before processing values for faster access.
     * This function is called in compile().
     */
    private void initStaticAttributes() {
        // study the target
        try {
            // An invalid custom pattern makes DecimalFormat throw IllegalArgumentException, which
            // surfaces here once at compile time as a configuration error rather than on each
            // record.
            compiledTargetFormat = (DecimalFormat) this.getFormat();
        }catch(IllegalArgumentException IAE) {
            throw new BadConfigurationException("Unsupported number format", IAE);
        }

        // study the source
        decimalSeparatorFrom = StringUtils.defaultIfEmpty(
                getDecSep(
                        configuration.getDecimalSeparatorFrom(),
                        configuration.getCustomDecimalSeparatorFrom()),
                DOT_NUMBER_SEPARATOR);
        // Unset or empty source separators fall back to "." for decimals and "," for grouping, so
        // a NONE grouping separator becomes a comma here. Both strings are therefore non-empty,
        // which the charAt(0) calls in parseValueFromMode rely on.
        groupingSeparatorFrom = StringUtils.defaultIfEmpty(
                getGroupSep(
                        configuration.getGroupSeparatorFrom(),
                        configuration.getCustomGroupSeparatorFrom()),
                COMMA_NUMBER_SEPARATOR);

        // Max number value (the largest double); bigger values are left unformatted
        maxNumberValue = new BigDecimal("1.7976931348623157E308");
    }

    @Override
    protected void compile(final RecordBuilder recordBuilder) {
        // Formats and separators are resolved once here, so apply does no configuration lookups
        // per value.
        this.initStaticAttributes();
    }

    @Override
    protected String apply(final RecordBuilder recordBuilder,
                           final String fieldName) {
        final String originalValue = recordBuilder.getValue(fieldName);
        // Blank values are always returned unchanged. Values the helper does not recognise as
        // numbers are also returned unchanged, except in CUSTOM_SEPARATORS mode, where the custom
        // separators may still make them parsable.
        final String formattedValue;
        //Check value before process it, prevent blank and non numeric value
        if (StringUtils.isBlank(originalValue) || (!NumericHelper.isBigDecimal(originalValue)
                && !ChangeNumberFormatConfiguration.FromSeparatorsEnum.CUSTOM_SEPARATORS.equals(configuration.getFromSeparators()))) {
            log.debug("Unable to parse {} value as Number, it is blank or not numeric", originalValue);
            formattedValue = originalValue;
        } else {
            // Null means the value could not be parsed in the configured mode.
            BigDecimal bd =  parseValueFromMode(originalValue);
            // To prevent infinite
            if (bd == null || bd.compareTo(maxNumberValue) > 0) {
                // Unparsable values and values above the largest double are returned as they came
                // in.
                log.warn("Unable to parse value {} or this value is too big for the max number limit '{}'", originalValue, maxNumberValue);
                formattedValue = originalValue;
            } else {
                formattedValue = BigDecimalFormatter.format(
                        bd,
                        compiledTargetFormat);
            }
        }
        return formattedValue;
    }

    /**
     * Retrieve the appropriate {@link NumberFormat} from the function's configuration.
     *
     * @return the appropriate {@link NumberFormat}
     */
    private NumberFormat getFormat() {
        // Every target pattern maps to a shared format instance except CUSTOM_PATTERN, which
        // builds a new one from the configuration.
        switch (configuration.getTargetPattern()) {
            case CUSTOM_PATTERN:
                final NumberFormat customFormat = this.getCustomFormat();
                return customFormat;

            case US_PATTERN:
                return BigDecimalParser.US_DECIMAL_PATTERN;

            case EU_PATTERN:
                return BigDecimalParser.EU_DECIMAL_PATTERN;

            case CH_PATTERN:
                return CH_DECIMAL_PATTERN;

            case SCIENTIFIC:
                return BigDecimalParser.US_SCIENTIFIC_DECIMAL_PATTERN;

            default:
                // Any pattern value not listed above is a configuration error.
                throw new BadConfigurationException("Pattern is empty");
        }
    }

    /**
     * Parse value according to fromSeparatorsEnum parameter value
     *
     * @param originalValue the value to parse
     * @return parsed value to be formatted by next stage, or null if it can't be parsed
     */
    private BigDecimal parseValueFromMode(final String originalValue) {
        BigDecimal result = null;
        try {
            switch (configuration.getFromSeparators()) {
                case EU_SEPARATORS: {
                    // EU input uses a comma for decimals and a dot for grouping; e.g. "1.234,5"
                    // parses to 1234.5.
                    result = BigDecimalParser.toBigDecimal(
                            originalValue,
                            CHAR_COMMA_NUMBER_SEPARATOR,
                            CHAR_DOT_NUMBER_SEPARATOR);
                    break;
                }
                case CH_SEPARATORS: {
                    // CH input uses a dot for decimals and an apostrophe for grouping; e.g.
                    // "1'234.5" parses to 1234.5.
                    result = BigDecimalParser.toBigDecimal(
                            originalValue,
                            CHAR_DOT_NUMBER_SEPARATOR,
                            CHAR_GROUPING_SEPARATOR);
                    break;
                }
                case CUSTOM_SEPARATORS: {
                    // Only the first character of each custom separator is used.
                    result = BigDecimalParser.toBigDecimal(
                            originalValue,
                            decimalSeparatorFrom.charAt(0),
                            groupingSeparatorFrom.charAt(0));
                    break;
                }
                case US_SEPARATORS: {
                    result = BigDecimalParser.toBigDecimal(
                            originalValue,
                            CHAR_DOT_NUMBER_SEPARATOR,
                            CHAR_COMMA_NUMBER_SEPARATOR);
                    break;
                }
                case UNKNOWN_SEPARATORS: {
                    // No separators are given here, so the parser determines them from the value
                    // itself.
                    result = BigDecimalParser.toBigDecimal(originalValue);
                    break;
                }
                // Result stays null, so apply returns the value unchanged.
                default: {
                    log.debug("Separator Parameter is not valid");
                    break;
                }
            }
        } catch (final NumberFormatException nfe) {
            // A parse failure is not rethrown; null is returned and apply keeps the original
            // value.
            log.warn("Unable to parse value '{}'", originalValue);
        }
        return result;
    }

    /**
     * Retrieve a custom {@link DecimalFormat} from configuration.
     *
     * @return a custom {@link DecimalFormat}
     */
    private NumberFormat getCustomFormat() {
        // The symbols start from the default locale and are overridden only where a target
        // separator is configured.
        DecimalFormat decimalFormat = new DecimalFormat(configuration.getCustomTargetFormat());
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();

        String decSep = getDecSep(
                configuration.getDecimalSeparatorTarget(),
                configuration.getCustomDecimalSeparatorTarget());
        if (!StringUtils.isEmpty(decSep)) {
            decimalFormatSymbols.setDecimalSeparator(decSep.charAt(0));
        }
        String groupSep = getGroupSep(
                configuration.getGroupSeparatorTarget(),
                configuration.getCustomGroupSeparatorTarget());
        // Grouping is switched off when no grouping separator is set, when NONE gives "", or when
        // it equals the decimal separator, since one character cannot serve both roles.
        if (!StringUtils.isEmpty(groupSep) && !groupSep.equals(decSep)) {
            decimalFormatSymbols.setGroupingSeparator(groupSep.charAt(0));
        }
        else {
            decimalFormat.setGroupingUsed(false);
        }
        // getDecimalFormatSymbols returns a copy, so the edits take effect only once the symbols
        // are set back.
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

        return decimalFormat;
    }

    /**
     * Retrieve the appropriate group separator from the function's configuration.
     *
     * @param groupSeparator the function's configuration enum entry
     * @param otherValue custom group separator value
     * @return the group separator
     */
    private String getGroupSep(final ChangeNumberFormatConfiguration.GroupSeparatorEnum groupSeparator,
                               final String otherValue) {
        // A null option returns null, so the caller's default or fallback applies.
        if (groupSeparator == null) {
            return null;
        }

        switch (groupSeparator) {
        case COMMA:
            return String.valueOf(CHAR_COMMA_NUMBER_SEPARATOR);
        case SPACE:
            return " ";
        case DOT:
            return String.valueOf(CHAR_DOT_NUMBER_SEPARATOR);
        case QUOTE:
            return String.valueOf(CHAR_GROUPING_SEPARATOR);
        case NONE:
            // For the source this empty value falls back to a comma; for a custom target it
            // disables grouping.
            return "";
        case OTHER:
            // The custom value is returned as given and may be null, empty or longer than one
            // character.
            return otherValue;
        default:
            return null;
        }
    }

    /**
     * Retrieve the appropriate decimal separator from the function's configuration.
     *
     * @param decimalSeparator the function's configuration enum entry
     * @param otherValue custom decimal separator value
     * @return the decimal separator
     */
    private String getDecSep(final ChangeNumberFormatConfiguration.DecimalSeparatorEnum decimalSeparator,
                             final String otherValue) {
        // A null option returns null, so the caller's default or fallback applies.
        if (decimalSeparator == null) {
            return null;
        }

        switch (decimalSeparator) {
        case COMMA:
            return String.valueOf(CHAR_COMMA_NUMBER_SEPARATOR);
        case DOT:
            return String.valueOf(CHAR_DOT_NUMBER_SEPARATOR);
        case OTHER:
            return otherValue;
        default:
            return null;
        }
    }
}
