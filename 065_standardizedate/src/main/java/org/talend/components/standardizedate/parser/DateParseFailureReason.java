package org.talend.components.standardizedate.parser;

/**
 * Reason why a date string could not be parsed; ordered from most to least informative so that,
 * across all candidate patterns, the most informative failure is reported (the lowest
 * {@link DateParseFailureReason#ordinal()} wins).
 */
public enum DateParseFailureReason {

    /**
     * A field value is outside its valid range (e.g. hour 25, month 13, minute 61).
     */
    FIELD_VALUE_OUT_OF_RANGE,

    /**
     * The field values are individually valid but do not form a real calendar date (e.g.
     * 2023-02-31).
     */
    INVALID_CALENDAR_DATE,

    /**
     * The string does not match the expected structure, ordering, literals or token widths of
     * the pattern.
     */
    PATTERN_MISMATCH
}
