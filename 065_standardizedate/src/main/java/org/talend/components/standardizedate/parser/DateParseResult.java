package org.talend.components.standardizedate.parser;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * Outcome of attempting to parse a raw string into a date/time using a list of candidate
 * patterns. Encapsulates either a successful match (parsed value + the pattern that produced
 * it) or a failure (with the most informative {@link DateParseFailureReason} found across the
 * trialled patterns).
 */
public final class DateParseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean matched;

    private final ZonedDateTime parsedValue;

    private final String matchedPattern;

    private final DateParseFailureReason failureReason;

    private final String failureDetail;

    /**
     * Private so that every instance comes from a factory below, which keeps the fields
     * consistent: a matched result has a value and a pattern, an unmatched one has a reason.
     */
    private DateParseResult(final boolean matched, final ZonedDateTime parsedValue,
            final String matchedPattern, final DateParseFailureReason failureReason,
            final String failureDetail) {
        this.matched = matched;
        this.parsedValue = parsedValue;
        this.matchedPattern = matchedPattern;
        this.failureReason = failureReason;
        this.failureDetail = failureDetail;
    }

    /**
     * Reason and detail are always null on a match, so callers should check isMatched before
     * reading either group of fields.
     */
    public static DateParseResult matched(final ZonedDateTime parsedValue,
            final String matchedPattern) {
        return new DateParseResult(true, parsedValue, matchedPattern, null, null);
    }

    /**
     * No pattern ever matched: a pure pattern mismatch with no underlying parser detail.
     */
    public static DateParseResult unmatched() {
        return new DateParseResult(false, null, null, DateParseFailureReason.PATTERN_MISMATCH,
                null);
    }

    /**
     * Used when every pattern failed; the reason is the lowest-ordinal one tracked, and the detail
     * may be null when no parser message was kept.
     */
    public static DateParseResult unmatched(final DateParseFailureReason failureReason,
            final String failureDetail) {
        return new DateParseResult(false, null, null, failureReason, failureDetail);
    }

    public boolean isMatched() {
        return matched;
    }

    /**
     * Null whenever the result is unmatched.
     */
    public ZonedDateTime getParsedValue() {
        return parsedValue;
    }

    /**
     * Null whenever the result is unmatched; otherwise it is the candidate string exactly as
     * supplied.
     */
    public String getMatchedPattern() {
        return matchedPattern;
    }

    public DateParseFailureReason getFailureReason() {
        return failureReason;
    }

    /**
     * The original message of the underlying {@code DateTimeParseException} that produced the
     * selected {@link #getFailureReason()}, or {@code null} when the result is matched or when
     * the failure is a pure pattern mismatch without an underlying parser exception.
     */
    public String getFailureDetail() {
        return failureDetail;
    }
}
