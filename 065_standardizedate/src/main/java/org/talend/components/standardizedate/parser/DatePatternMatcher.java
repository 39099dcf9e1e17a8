package org.talend.components.standardizedate.parser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

/**
 * Generic date/time string parser driven by a list of candidate Java date/time pattern strings.
 * <p>
 * For each candidate pattern, a {@link DateTimeFormatter} is built via a {@link DateTimeFormatterBuilder}
 * (so an absent era falls back to AD through {@code parseDefaulting}).
 * <p>
 * Parsing proceeds from the most specific to the least specific representation:
 * <ol>
 *     <li>{@link java.time.OffsetDateTime} - then converted to the requested time zone,</li>
 *     <li>{@link java.time.ZonedDateTime} - for strings carrying a zone name,</li>
 *     <li>{@link java.time.LocalDateTime} - date+time with no zone; the requested zone is applied,</li>
 *     <li>{@link java.time.LocalDate} - date-only; the time defaults to start of day.</li>
 * </ol>
 */
@Slf4j
public final class DatePatternMatcher {

    private DatePatternMatcher() {
    }

    /**
     * Tries to match {@code rawValue} against each of the supplied {@code candidatePatterns} in
     * order, returning the first successful parse (matched pattern order is preserved).
     *
     * @param rawValue the source string to parse; must not be {@code null}; a parse problem
     *        reported by the underlying date/time API is interpreted as "no match" rather than
     *        thrown back to the caller.
     * @param candidatePatterns the list of Java date/time patterns to try, in priority order
     * @param locale the locale to use when building {@link DateTimeFormatter}s
     * @param zoneId the default zone used to interpret values that do not carry their own zone
     * @param resolverStyle the {@link ResolverStyle} applied to every built {@link DateTimeFormatter}
     *        re. validation of token value: {@link ResolverStyle#LENIENT} silently accepts
     *        ranges, {@link ResolverStyle#STRICT} rejects values outside valid ranges, such
     *        as febuary-53
     * @return the parsed result, or an unmatched result if no pattern matched
     */
    public static DateParseResult match(final String rawValue,
                                        final List<String> candidatePatterns,
                                        final Locale locale,
                                        final ZoneId zoneId,
                                        final ResolverStyle resolverStyle) {
        // Track the most informative (lowest-ordinal) failure reason observed across the
        // trialled formatters, so the returned result reports the most informative reason
        // when no pattern matches
        final FailureTracker failureTracker = new FailureTracker();

        // The order of candidate patterns matters: the first pattern that parses wins, even when a
        // later one would also match.
        for (final String pattern : candidatePatterns) {
            final DateTimeFormatter formatter;
            try {
                // The era default lets year-of-era patterns such as yyyy resolve under STRICT,
                // which otherwise rejects them for lack of an era.
                final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                        .appendPattern(pattern)
                        // if AD/BC missing, default to AD
                        .parseDefaulting(ChronoField.ERA, 1L);
                formatter = builder.toFormatter(locale).withResolverStyle(resolverStyle);
            } catch (final IllegalArgumentException e) {
                log.debug("Skipping invalid date pattern '{}'", pattern, e);
                continue;
            }

            // Zone-aware types are tried before local ones so that an offset or zone present in
            // the string is honoured and not dropped by a local parse.
            final ZonedDateTime withOffsetOrZone = tryParseWithOffsetOrZone(rawValue, formatter, zoneId, failureTracker);
            if (withOffsetOrZone != null) {
                return DateParseResult.matched(withOffsetOrZone, pattern);
            }

            // Date-only is tried last because LocalDateTime fails when the pattern has no time
            // fields; that date is then set to midnight.
            LocalDateTime parsedDateTime = tryParseAsDateTime(rawValue, formatter, failureTracker);
            if (parsedDateTime == null) {
                parsedDateTime = tryParseAsDate(rawValue, formatter, failureTracker);
            }
            if (parsedDateTime != null) {
                // a zone-less value is interpreted in the configured default zone
                return DateParseResult.matched(parsedDateTime.atZone(zoneId), pattern);
            }
        }
        // If every pattern was invalid or none were given, this returns PATTERN_MISMATCH with null
        // detail.
        return DateParseResult.unmatched(failureTracker.getReason(), failureTracker.getDetail());
    }

    /**
     * Formats a {@link ZonedDateTime} with a Java date/time pattern key, producing a string in
     * the requested pattern. The input must already be in the desired time zone.
     *
     * @param value the date/time to format
     * @param outputPattern the Java date/time pattern key for the output
     * @param locale the locale to use when formatting
     * @return the formatted date string
     */
    public static String format(final ZonedDateTime value, final String outputPattern, final Locale locale) {
        // An invalid outputPattern throws IllegalArgumentException here; unlike match, nothing is
        // caught.
        final DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(outputPattern, locale);
        return outputFormatter.format(value);
    }

    private static ZonedDateTime tryParseWithOffsetOrZone(final String value,
                                                          final DateTimeFormatter formatter,
                                                          final ZoneId zoneId,
                                                          final FailureTracker failureTracker) {
        try {
            // A pattern with no offset field fails here, and the ZonedDateTime attempt follows.
            final OffsetDateTime offsetDateTime = OffsetDateTime.parse(value, formatter);
            // This keeps the instant and changes the wall time, e.g. 10:00+02:00 viewed in UTC
            // becomes 08:00.
            return offsetDateTime.atZoneSameInstant(zoneId);
        } catch (final DateTimeParseException e) {
            // ignore parsing failure, it is used to check the string is in a different format
            // eg. OffsetDateTime, ZonedDateTime
            log.trace("Unable to parse '{}' as OffsetDateTime with pattern '{}'", value, formatter, e);
            // Each failed attempt is recorded, so one raw value can add up to four failures per
            // pattern.
            failureTracker.trackFailure(e);
        }
        try {
            final ZonedDateTime zonedDateTime = ZonedDateTime.parse(value, formatter);
            return zonedDateTime.withZoneSameInstant(zoneId);
        } catch (final DateTimeParseException e) {
            log.trace("Unable to parse '{}' as ZonedDateTime with pattern '{}'", value, formatter, e);
            failureTracker.trackFailure(e);
        }
        return null;
    }

    private static LocalDateTime tryParseAsDateTime(final String value,
                                                    final DateTimeFormatter formatter,
                                                    final FailureTracker failureTracker) {
        try {
            return LocalDateTime.parse(value, formatter);
        } catch (final DateTimeParseException e) {
            log.trace("Unable to parse '{}' as LocalDateTime with pattern '{}'", value, formatter, e);
            failureTracker.trackFailure(e);
            return null;
        }
    }

    private static LocalDateTime tryParseAsDate(final String value,
                                                final DateTimeFormatter formatter,
                                                final FailureTracker failureTracker) {
        try {
            return LocalDate.parse(value, formatter).atStartOfDay();
        } catch (final DateTimeParseException e) {
            log.trace("Unable to parse '{}' as LocalDate with pattern '{}'", value, formatter, e);
            failureTracker.trackFailure(e);
            return null;
        }
    }

    /**
     * Keeps track of the most informative failure reason encountered across all trialled
     * formatter/parse attempts (the lowest {@link DateParseFailureReason#ordinal()} wins),
     * together with the message of the exception that produced it.
     */
    private static final class FailureTracker {

        /**
         * Starts at the weakest reason, so a result with no tracked failure still reports a
         * mismatch.
         */
        private DateParseFailureReason reason = DateParseFailureReason.PATTERN_MISMATCH;

        private String detail;

        void trackFailure(final DateTimeParseException e) {
            final DateParseFailureReason candidate = classify(e);
            // The comparison is strict, so on a tie the first exception's message is kept.
            if (candidate.ordinal() < this.reason.ordinal()) {
                this.reason = candidate;
                this.detail = e.getMessage();
            }
        }

        DateParseFailureReason getReason() {
            return reason;
        }

        String getDetail() {
            return detail;
        }

        private static DateParseFailureReason classify(final DateTimeParseException e) {
            final String message = e.getMessage();
            if (message == null) {
                return DateParseFailureReason.PATTERN_MISMATCH;
            }
            // The classification matches on java.time message text; if that wording changes, the
            // failure falls through to PATTERN_MISMATCH.
            if (message.contains("Invalid value for")) {
                // FIELD_VALUE_OUT_OF_RANGE: the field value is outside its valid range
                // (e.g. hour 25, month 13, minute 61, year 0000).
                return DateParseFailureReason.FIELD_VALUE_OUT_OF_RANGE;
            }
            if (message.contains("Invalid date '")) {
                // INVALID_CALENDAR_DATE: the field values are individually valid but do
                // not form a real calendar date (e.g. 2023-02-31).
                return DateParseFailureReason.INVALID_CALENDAR_DATE;
            }
            // PATTERN_MISMATCH: every other parse error - the string does not match the
            // expected structure, ordering, literals or token widths of the pattern.
            return DateParseFailureReason.PATTERN_MISMATCH;
        }
    }
}
