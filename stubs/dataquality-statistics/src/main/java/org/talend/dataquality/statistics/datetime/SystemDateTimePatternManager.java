// Stand-in for the maker's date-pattern manager: the date patterns it knows, formatters by pattern,
// and whether a text is a date of a known pattern.
package org.talend.dataquality.statistics.datetime;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemDateTimePatternManager {

    /**
     * This stub knows only these nineteen fixed patterns and parses them in English alone; the
     * library's manager reads its date patterns from resource files, so it recognizes far more
     * date formats.
     */
    private static final List<String> DATE_PATTERNS = Collections.unmodifiableList(Arrays.asList(
            "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "dd/MM/yyyy", "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss", "MM/dd/yyyy", "M/d/yyyy",
            "M/d/yyyy h:mm a", "dd.MM.yyyy", "dd.MM.yyyy HH:mm", "yyyy/MM/dd", "yyyy/MM/dd H:mm", "dd-MM-yyyy",
            "yyyyMMdd", "d MMMM yyyy", "MMMM d, yyyy"));

    private static final Map<String, DateTimeFormatter> FORMATTERS = new ConcurrentHashMap<>();

    private SystemDateTimePatternManager() {
    }

    public static List<String> getDatePatterns() {
        return DATE_PATTERNS;
    }

    /** Throws IllegalArgumentException for a pattern that is no date pattern. */
    public static DateTimeFormatter getDateTimeFormatterByPattern(final String pattern, final Locale locale) {
        return FORMATTERS.computeIfAbsent(pattern + "|" + locale, k -> DateTimeFormatter.ofPattern(pattern, locale));
    }

    public static boolean isDate(final String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                final TemporalAccessor parsed = getDateTimeFormatterByPattern(pattern, Locale.ENGLISH).parse(value.trim());
                if (parsed.isSupported(ChronoField.EPOCH_DAY)) {
                    return true;
                }
            } catch (DateTimeParseException e) {
                // next pattern
            }
        }
        return false;
    }
}
