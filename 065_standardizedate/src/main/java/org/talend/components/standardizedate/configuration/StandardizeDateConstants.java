package org.talend.components.standardizedate.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shared constants for the StandardizeDate component family: reject flow naming, suggestion
 * categories, default values and the static parsing-locale / time-zone catalogs suggested for
 * {@code parsingLocale} and {@code outputTimeZone}.
 */
public final class StandardizeDateConstants {

    /**
     * Private so this constants holder is never instantiated.
     */
    private StandardizeDateConstants() {
    }

    /**
     * Field name carrying the reason a row was rejected.
     */
    public static final String REJECT_REASON_FIELD = "REJECT_REASON";

    /**
     * Name of the reject output flow.
     */
    public static final String REJECT_FLOW_NAME = "reject";

    /**
     * Suggestion id that must match the value of the parsingLocale Suggestable.
     */
    public static final String SUGGEST_PARSING_LOCALE = "SUGGEST_PARSING_LOCALE";

    /**
     * Suggestion id that must match the value of the outputTimeZone Suggestable.
     */
    public static final String SUGGEST_OUTPUT_TIME_ZONE = "SUGGEST_OUTPUT_TIME_ZONE";

    /**
     * Default output pattern recorded on a standardized Date column.
     */
    public static final String DEFAULT_OUTPUT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Suffix appended to every configured column's name to name its new standardized-output column.
     */
    public static final String STANDARDIZED_COLUMN_SUFFIX = "_standardized";

    /**
     * Static catalog of common BCP 47 language tags suggested for {@code parsingLocale}.
     */
    public static final List<String> PARSING_LOCALE_TAGS = Collections.unmodifiableList(Arrays.asList(
            "en", "fr", "de", "es", "it", "pt", "nl", "zh", "ja", "ko"));

    /**
     * Static catalog of common IANA time zone identifiers suggested for {@code outputTimeZone}
     * (the time zone a bare, zone-less local date/time is interpreted in).
     */
    public static final List<String> OUTPUT_TIME_ZONE_IDS = Collections.unmodifiableList(Arrays.asList(
            "UTC", "GMT",
            "Europe/Paris", "Europe/London", "Europe/Berlin", "Europe/Madrid",
            "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
            "America/Sao_Paulo",
            "Asia/Shanghai", "Asia/Tokyo", "Asia/Seoul", "Asia/Kolkata", "Asia/Singapore",
            "Asia/Dubai",
            "Australia/Sydney", "Pacific/Auckland"));
}
