/*
 * Splits each selected date column into string tokens such as year, quarter, month label or hour,
 * giving one new column per token the configuration enables. compile runs on the first record to
 * pick the date fields and build the date parser and label resolver. getNewFieldNames and apply
 * then both walk DateFields.filteredStream in enum order, so the column names and the values line
 * up position by position.
 */
package org.talend.components.processing.functions.dates.extractdatetokens;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.date.DateUtils;
import org.talend.components.processing.date.FieldsDateParser;
import org.talend.components.processing.functions.AbstractSplitFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

/**
 * Tokenize date fields.
 */
@Slf4j
public class ExtractDateTokens extends AbstractSplitFunction<ExtractDateTokensConfiguration> {

    /** Serial version */
    private static final long serialVersionUID = 7965444145311906855L;

    /**
     * Built in compile from the first record's statistics; being transient, it is not serialized
     * with the function and stays null until compile runs.
     */
    private transient FieldsDateParser dateParser;
    private LabelResolver labelResolver;

    public ExtractDateTokens(final ExtractDateTokensConfiguration configuration) {
        super(configuration);
    }
    /**
     * For a field whose original name is created this yields keys such as created_YEAR and
     * created_MONTH, all typed STRING. The LinkedHashMap keeps enum order to match apply, and the
     * merge function keeps the later entry if two keys collide.
     */
    @Override
    protected LinkedHashMap<String, DataType> getNewFieldNames(RecordBuilder recordBuilder, String fieldName) {
        String basename = getOriginalFieldName(recordBuilder, fieldName);
        //Prepend the basename to the output to avoid name collisions
        return DateFields.filteredStream(this.configuration)
                .map(part -> basename + "_" + part.fieldSuffix())
                .collect(Collectors.toMap(
                        Function.identity(),
                        type -> DataType.STRING,
                        (x,y) -> y,
                        LinkedHashMap::new)
                );
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        List<Schema.Entry> dateFieldsToProcess = DateUtils.dateFieldsToProcess(fieldsToProcess, firstRecord);
        // With no date field the function cancels and returns early, leaving dateParser and
        // labelResolver unset.
        if (dateFieldsToProcess.isEmpty()) {
            cancel("No date fields to process");
            return;
        }
        dateParser = FieldsDateParser.getFromStats(fieldsToProcess, firstRecord);
        labelResolver = new LabelResolver(configuration.getLocale());
    }

    @Override
    protected String[] apply(RecordBuilder recordBuilder, String fieldName) {
        // If the value does not parse, the empty Optional turns every enabled token into an empty
        // string, but the array still holds one entry per enabled token.
        Optional<LocalDateTime> dateValue = this.dateParser.parse(fieldName, recordBuilder.getValue(fieldName));
        return DateFields.filteredStream(this.configuration)
                .map(field -> field.output(dateValue, labelResolver))
                .toArray(String[]::new);
    }


    public static class LabelResolver implements Serializable {

        /**
         * Filled by DateFormatSymbols.getWeekdays, which follows Calendar numbering: index 1 is
         * Sunday through index 7 Saturday, and index 0 is not a weekday.
         */
        private final String[] dayLabels;

        private final String[] monthLabels;

        public LabelResolver(ExtractDateTokensConfiguration.LocaleTypes locale){
            this.dayLabels = DateFormatSymbols.getInstance(locale.getLocale()).getWeekdays();
            this.monthLabels = DateFormatSymbols.getInstance(locale.getLocale()).getMonths();
        }

        /**
         * Maps months 1 to 12 onto quarters 1 to 4 by integer division; for May, (5-1)/3+1 = 2.
         */
        public int getQuarter(int numMonth){
            return ((numMonth-1)/3) + 1;
        }

        /**
         * Receives ISO day-of-week numbers, where 1 is Monday and 7 is Sunday. Monday (1) reads
         * dayLabels[2], which is Monday in Calendar numbering, and Sunday (7) wraps to
         * dayLabels[1]. Anything outside 0 to 7 gives an empty string.
         */
        public String getLabelDay(int numDayOfWeek){
            if (numDayOfWeek >=0 && numDayOfWeek < 7 ){
                return dayLabels[numDayOfWeek +1]; // In Calendar day of week don't start at 0
            } else if ( numDayOfWeek == 7 ) {
                return dayLabels[1];
            } else {
                return "";
            }
        }

        /**
         * Months 1 to 12 map onto the zero-based months array, so 12 reads index 11; any other
         * value gives an empty string.
         */
        public String getLabelMonth(int numMonth){
            return (numMonth >= 1 && numMonth <= 12) ? monthLabels[numMonth - 1] : "";
        }
    }

    /**
     * Each constant pairs a configuration switch with the ChronoField read from the parsed date,
     * and declaration order fixes the order of both output columns and values.
     */
    public enum DateFields {
        YEAR(ExtractDateTokensConfiguration::getYear, ChronoField.YEAR),
        QUARTER(ExtractDateTokensConfiguration::getQuarter, ChronoField.MONTH_OF_YEAR),
        MONTH(ExtractDateTokensConfiguration::getMonth, ChronoField.MONTH_OF_YEAR),
        MONTH_LABEL(ExtractDateTokensConfiguration::getMonthLabel, ChronoField.MONTH_OF_YEAR),
        /**
         * ALIGNED_WEEK_OF_YEAR counts blocks of seven days from the first day of the year, so
         * day-of-year 8 falls in week 2 whatever the weekday.
         */
        WEEK_OF_YEAR(ExtractDateTokensConfiguration::getWeekOfYear, ChronoField.ALIGNED_WEEK_OF_YEAR),
        DAY_OF_YEAR(ExtractDateTokensConfiguration::getDayOfYear, ChronoField.DAY_OF_YEAR),
        DAY(ExtractDateTokensConfiguration::getDay, ChronoField.DAY_OF_MONTH),
        DAY_OF_WEEK(ExtractDateTokensConfiguration::getDayOfWeek, ChronoField.DAY_OF_WEEK),
        DAY_LABEL(ExtractDateTokensConfiguration::getDayLabel, ChronoField.DAY_OF_WEEK),
        /**
         * HOUR_OF_AMPM runs 0 to 11 and AMPM_OF_DAY is 0 or 1, so 14:30 yields HOUR_12 "2" and
         * AM_PM "1".
         */
        HOUR_12(ExtractDateTokensConfiguration::getHour12, ChronoField.HOUR_OF_AMPM),
        AM_PM(ExtractDateTokensConfiguration::getAmPm, ChronoField.AMPM_OF_DAY),
        HOUR_24(ExtractDateTokensConfiguration::getHour24, ChronoField.HOUR_OF_DAY),
        MINUTE(ExtractDateTokensConfiguration::getMinute, ChronoField.MINUTE_OF_HOUR),
        SECOND(ExtractDateTokensConfiguration::getSecond, ChronoField.SECOND_OF_MINUTE);

        private final Predicate<ExtractDateTokensConfiguration> filter;

        public final ChronoField chrono;

        DateFields(final Predicate<ExtractDateTokensConfiguration> filter, final ChronoField chrono) {
            this.filter = filter;
            this.chrono = chrono;
        }

        /**
         * The suffix is the constant name unchanged, giving columns such as created_DAY_OF_WEEK.
         */
        public String fieldSuffix(){
            return name();
        }

        public String output(Optional<LocalDateTime> temporalAccessor, LabelResolver labelResolver){
            return temporalAccessor.map(localDateTime -> parseDate(localDateTime,this, labelResolver)).orElse("");
        }

        public static Stream<DateFields> filteredStream(ExtractDateTokensConfiguration config){
            return Arrays.stream(DateFields.values())
                    .filter( v -> v.filter.test(config));
        }

        /**
         * QUARTER and the two label tokens turn the raw field number into derived text through the
         * resolver; every other token is the field's plain number written as text.
         */
        private static String parseDate(TemporalAccessor temporalAccessor, DateFields dateFields, LabelResolver labelResolver){
            switch(dateFields){
                case QUARTER:
                    return String.valueOf(labelResolver.getQuarter(temporalAccessor.get(dateFields.chrono)));
                case DAY_LABEL:
                    return String.valueOf(labelResolver.getLabelDay(temporalAccessor.get(dateFields.chrono)));
                case MONTH_LABEL:
                    return String.valueOf(labelResolver.getLabelMonth(temporalAccessor.get(dateFields.chrono)));
                default: return String.valueOf(temporalAccessor.get(dateFields.chrono));
            }
        }

    }
}
