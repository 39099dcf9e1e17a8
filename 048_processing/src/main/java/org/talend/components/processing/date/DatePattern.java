/*
 * Wraps a date pattern string with an optional formatter, used to parse text into LocalDateTime or
 * LocalDate and to format a LocalDateTime back to text. The formatter is fixed at construction.
 * When it is absent, parsing throws DateTimeException and formatting gives an empty string.
 */
package org.talend.components.processing.date;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;

import org.talend.dataquality.statistics.datetime.SystemDateTimePatternManager;

public class DatePattern {

    /**
     * Non-strict, so its formatter is built with ofPattern.
     */
    static DatePattern defaultPattern = new DatePattern("dd/MM/yyyy HH:mm:ss", false);

    @Getter
    private final String pattern;

    /**
     * Empty only when the strict lookup returns no formatter for the pattern.
     */
    private final Optional<DateTimeFormatter> formatter;

    /**
     * Strict mode takes the formatter from SystemDateTimePatternManager. Non-strict mode builds
     * one with ofPattern, which throws IllegalArgumentException for an invalid pattern.
     */
    public DatePattern(final String pattern, boolean strict) {
        this.pattern = pattern;
        if (strict) {
            formatter = Optional
                    .ofNullable(SystemDateTimePatternManager.getDateTimeFormatterByPattern(pattern, Locale.ENGLISH));
        } else {
            formatter = Optional.of(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
        }
    }

    public String toString(final LocalDateTime date) {
        return this.formatter.map(f -> f.format(date)).orElse("");
    }

    public LocalDateTime toDateTime(final String text) {
        // LocalDateTime.parse needs both date and time fields from the text, so a date-only
        // pattern fails here and callers fall back to toDate.
        return this.formatter.map(f -> LocalDateTime.parse(text, f))
                .orElseThrow(() -> new DateTimeException("Unable to parse " + text));
    }

    public LocalDate toDate(final String text) {
        return this.formatter.map(f -> LocalDate.parse(text, f))
                .orElseThrow(() -> new DateTimeException("Unable to parse " + text));
    }
}
