/*
 * Converts date values in selected record fields from one calendar system to another. compile runs
 * on the first record: it keeps only the fields that are dates, calls cancel when there are none,
 * and picks a Converter. A chronology source gets per-field parse patterns from that record's
 * pattern statistics, while a temporal-field source needs no pattern. apply then converts each
 * value through that Converter, which delegates to data-quality library converters. A blank input,
 * a non-date field, a blank result or a parse failure leaves the original value in place.
 */
package org.talend.components.processing.functions.dates.datecalendarconverter;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.date.DateParser;
import org.talend.components.processing.date.DatePattern;
import org.talend.components.processing.date.DateUtils;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.dates.datecalendarconverter.DateCalendarConverterConfiguration.CalendarUnit;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.components.processing.functions.model.stats.StatisticsProvider;
import org.talend.dataquality.converters.JulianDayConverter;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
public class DateCalendarConverter extends AbstractSimpleFunction<DateCalendarConverterConfiguration> {

    private static final long serialVersionUID = -7802251937587505765L;

    /**
     * Names of the processed fields that are dates in the first record's schema; filled by compile
     * and checked by apply before any conversion. Being transient, it is not serialized with the
     * function.
     */
    private transient Set<String> dateFieldsNameToProcess;

    private transient Converter converter;

    /**
     * Output layout for a non-ISO chronology target and for a temporal-field source with a
     * chronology target; the trailing G adds the era.
     */
    private static final String DEFAULT_OUTPUT_PATTERN = "yyyy-MM-dd G";

    /**
     * @param configuration the configuration of the Date Calendar Converter function.
     */
    public DateCalendarConverter(final DateCalendarConverterConfiguration configuration) {
        super(configuration, configuration.getCreateNewField(), "_converted_calendar", DataType.DATE);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // Keeps only those fieldsToProcess entries that DateUtils reports as date fields for the
        // first record, reduced to their names.
        dateFieldsNameToProcess = DateUtils.dateFieldsToProcess(fieldsToProcess, firstRecord) //
                .stream() //
                .map(Schema.Entry::getName) //
                .collect(Collectors.toSet());

        if (dateFieldsNameToProcess.isEmpty()) {
            cancel("No date fields to process.");
            return;
        }

        // A chronology source is text in some date layout, so parse patterns must be known per
        // field; a temporal-field source goes straight to the library converter without them.
        if (configuration.getSourceCalendar().isChronology()) {
            // Keys come from a Set, so toMap cannot meet a duplicate key. Patterns come from the
            // first record's statistics only, so a later value in another layout matches none and
            // keeps its original value.
            Map<String, List<DatePattern>> patterns = dateFieldsNameToProcess.stream().collect(Collectors.toMap( //
                    Function.identity(), //
                    field -> DateParser
                            .getPatterns(StatisticsProvider.singleton().getPatternFrequencies(firstRecord, field))//
            ));

            converter = new FromChronologyConverter(configuration.getSourceCalendar(),
                    configuration.getTargetCalendar(), patterns);
        } else {
            converter = new FromTemporalFieldConverter(configuration.getSourceCalendar(),
                    configuration.getTargetCalendar());
        }
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        String originalValue = recordBuilder.getValue(fieldName);

        // Blank values and fields outside the date set are returned untouched, without calling the
        // converter.
        if (StringUtils.isBlank(originalValue) || !dateFieldsNameToProcess.contains(fieldName)) {
            return originalValue;
        }

        // DateTimeException comes from parseDateFromPatterns when no pattern fits; both exception
        // types end in the original value being kept.
        try {
            String newValue = converter.convert(fieldName, originalValue);
            return StringUtils.isNotBlank(newValue) ? newValue : originalValue;
        } catch (DateTimeException | IllegalArgumentException e) {
            // Unable to parse the date, return the original value
            log.debug("Unable to parse date {}.", originalValue);
            return originalValue;
        }
    }

    private interface Converter {

        String convert(String field, String originalValue);
    }

    /**
     * Converts dates from a Chronology source calendar to the target calendar: to another Chronology (using the
     * <code>yyyy-MM-dd G</code> output pattern unless the target is ISO) or to a {@link TemporalField}.
     */
    @AllArgsConstructor
    static class FromChronologyConverter implements Converter {

        private final CalendarUnit sourceCalendar;

        private final CalendarUnit targetCalendar;

        private final Map<String, List<DatePattern>> patterns;

        /**
         * One library converter per matched input pattern, built lazily in getConverter.
         * computeIfAbsent on a ConcurrentHashMap creates each entry atomically, at most once per
         * pattern.
         */
        private final Map<String, org.talend.dataquality.converters.DateCalendarConverter> converters = new ConcurrentHashMap<>();

        @Override
        public String convert(String field, String originalValue) {
            String fromPattern = parseDateFromPatterns(field, originalValue);

            // A pattern that is an empty string gives back the input unchanged instead of building
            // a converter.
            return StringUtils.isEmpty(fromPattern) ? originalValue : getConverter(fromPattern).convert(originalValue);
        }

        private String parseDateFromPatterns(String field, String value) {
            // Patterns are tried in list order and the first that parses wins. A field with no
            // entry gets an empty list and falls through to the exception below.
            for (DatePattern pattern : patterns.getOrDefault(field, Collections.emptyList())) {
                // A new formatter is built per attempt: case-insensitive and lenient, with the
                // source chronology and locale, so the text is read as a source-calendar date.
                DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                        .parseCaseInsensitive()
                        .parseLenient()
                        .appendPattern(pattern.getPattern())
                        .toFormatter()
                        .withChronology(sourceCalendar.getCalendarType())//
                        .withLocale(sourceCalendar.getDefaultLocale());
                try {
                    TemporalAccessor temporal = formatter.parse(value);
                    ChronoLocalDate cDate = sourceCalendar.getCalendarType().date(temporal);
                    // The converted date is discarded; the conversion only has to succeed. A
                    // DateTimeException from parse, date or from rejects this pattern, and the
                    // loop moves on to the next one.
                    LocalDate.from(cDate);
                    return pattern.getPattern(); // No exception thrown, returns the successful pattern
                } catch (DateTimeException e) {
                    log.trace("Unable to parse date '{}' using LocalDate.", value, e);
                }
            }
            // Caught in apply, which keeps the original value.
            throw new DateTimeException("'" + value + "' does not match any known pattern");
        }

        private org.talend.dataquality.converters.DateCalendarConverter getConverter(String fromPattern) {
            return converters.computeIfAbsent(fromPattern, key -> {
                if (targetCalendar.isChronology()) {
                    // An ISO target keeps the input's layout, so a value read with dd/MM/yyyy
                    // comes out as dd/MM/yyyy; any other chronology target gets yyyy-MM-dd G.
                    String outputPattern = IsoChronology.INSTANCE.equals(targetCalendar.getCalendarType())
                            ? fromPattern
                            : DEFAULT_OUTPUT_PATTERN;
                    return new org.talend.dataquality.converters.DateCalendarConverter( //
                            fromPattern, outputPattern, //
                            sourceCalendar.getCalendarType(), targetCalendar.getCalendarType(), //
                            sourceCalendar.getDefaultLocale(), targetCalendar.getDefaultLocale());
                } else {
                    // A temporal-field target gets a JulianDayConverter that parses with the
                    // source chronology, pattern and locale and yields the target field's value.
                    return new JulianDayConverter( //
                            sourceCalendar.getCalendarType(), fromPattern, sourceCalendar.getDefaultLocale(), //
                            targetCalendar.getTemporalField());
                }
            });
        }
    }

    /**
     * Converts dates from a {@link TemporalField} source calendar to the target calendar.
     *
     * A Chronology target uses the yyyy-MM-dd G date pattern, a {@link TemporalField} target gets the value of
     * that field.
     */
    static class FromTemporalFieldConverter implements Converter {

        private final JulianDayConverter julianDayConvert;

        public FromTemporalFieldConverter(CalendarUnit sourceCalendar, CalendarUnit targetCalendar) {
            TemporalField fromTemporalField = sourceCalendar.getTemporalField();
            // A chronology target formats with yyyy-MM-dd G and the ISO default locale, not the
            // target calendar's locale.
            julianDayConvert = targetCalendar.isChronology()
                    ? new JulianDayConverter(
                            fromTemporalField,
                            targetCalendar.getCalendarType(),
                            DEFAULT_OUTPUT_PATTERN,
                            CalendarUnit.ISO.getDefaultLocale())
                    : new JulianDayConverter(fromTemporalField, targetCalendar.getTemporalField());
        }

        @Override
        public String convert(String field, String originalValue) {
            // The whole value goes to the library converter with no pattern detection, and the
            // field name is not used.
            return julianDayConvert.convert(originalValue);
        }
    }

}
