package org.talend.components.semanticmatch.utils;

import static dev.langchain4j.store.embedding.filter.MetadataFilterBuilder.metadataKey;

import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.logical.And;

import java.util.Arrays;
import java.util.List;

import org.talend.components.semanticmatch.common.FilterConfig;

/**
 * Turns the configured metadata filter rows into one langchain4j Filter that all must match.
 */
public class FilterUtils {

    private FilterUtils() {
    }

    /**
     * Builds a combined {@link Filter} from a list of {@link FilterConfig} entries.
     *
     * <p>All enabled, non-empty filter entries are AND-ed together into a single filter.
     * If the list is {@code null} or empty, {@code null} is returned (no filtering).
     *
     * @param filterConfigs list of filter configurations; may be {@code null}
     * @return combined filter, or {@code null} if no valid entries exist
     */
    public static Filter buildFilter(List<FilterConfig> filterConfigs) {
        if (filterConfigs == null || filterConfigs.isEmpty()) {
            return null;
        }

        Filter result = null;
        // Disabled rows and rows with a blank key or value are skipped, so a list of only such
        // rows also returns null.
        for (FilterConfig config : filterConfigs) {
            if (!isValidConfig(config)) {
                continue;
            }
            Filter current = toSingleFilter(config);
            // Builds a left-nested chain: rows A, B, C give And(And(A, B), C).
            result = (result == null) ? current : new And(result, current);
        }
        return result;
    }

    private static Filter toSingleFilter(FilterConfig config) {
        String key = config.getKey();
        String value = config.getValue();
        // Equality infers the value type, while the four range comparisons always use a double, so
        // "5" is compared as 5.0.
        return switch (config.getAction()) {
            case EQUAL -> buildIsEqualTo(key, parseValue(value));
            case NOT_EQUAL -> buildIsNotEqualTo(key, parseValue(value));
            case GREATER_THAN -> metadataKey(key).isGreaterThan(parseNumber(value));
            case GREATER_THAN_OR_EQUAL -> metadataKey(key).isGreaterThanOrEqualTo(parseNumber(value));
            case LESS_THAN -> metadataKey(key).isLessThan(parseNumber(value));
            case LESS_THAN_OR_EQUAL -> metadataKey(key).isLessThanOrEqualTo(parseNumber(value));
            case IN -> buildIsInFilter(key, value);
            case NOT_IN -> buildIsNotInFilter(key, value);
            default -> throw new IllegalArgumentException("Unsupported filter action: " + config.getAction());
        };
    }

    private static Filter buildIsEqualTo(String key, Object val) {
        // Dispatches on the parsed type, so "2023" matches a long, "3.5" a double and "\"2023\""
        // the string 2023.
        if (val instanceof Long l) {
            return metadataKey(key).isEqualTo((long) l);
        } else if (val instanceof Double d) {
            return metadataKey(key).isEqualTo((double) d);
        } else {
            // A null value would reach the String branch, but isValidConfig already excludes null
            // values.
            return metadataKey(key).isEqualTo((String) val);
        }
    }

    private static Filter buildIsNotEqualTo(String key, Object val) {
        if (val instanceof Long l) {
            return metadataKey(key).isNotEqualTo((long) l);
        } else if (val instanceof Double d) {
            return metadataKey(key).isNotEqualTo((double) d);
        } else {
            return metadataKey(key).isNotEqualTo((String) val);
        }
    }

    /**
     * Parses a raw string value into the most specific Java type:
     * {@link Long} for integers, {@link Double} for decimal numbers, {@link String} otherwise.
     * Quoted strings (leading and trailing {@code "}) are unwrapped before any numeric attempt.
     * For example {@code "Hello"}, {@code "\"Hello\""}, {@code "3.1415"}, {@code "2023"}.
     */
    static Object parseValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Unwrap quoted strings: "Hello" -> Hello
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        // Long is tried before Double, so "10" becomes 10L and not 10.0.
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException e) {
            // not an integer, try a decimal number
        }
        try {
            return Double.parseDouble(trimmed);
        } catch (NumberFormatException e) {
            // not a number, keep it as a string
        }
        return trimmed;
    }

    /**
     * Unlike parseValue, quotes are not stripped here, so "\"5\"" throws.
     */
    private static double parseNumber(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // Wrapping as IllegalArgumentException reports the bad value by name and keeps the
            // parse error as the cause.
            throw new IllegalArgumentException(
                    "Filter value '" + value.trim() + "' is not a valid number for a comparison operator.", e);
        }
    }

    /**
     * Builds an {@code IN} filter from a comma-separated value string.
     * Each item is trimmed of surrounding whitespace.
     * Example: {@code "value1, value2, value3"}
     */
    private static Filter buildIsInFilter(String key, String value) {
        return metadataKey(key).isIn(parseList(value));
    }

    /**
     * Builds a {@code NOT IN} filter from a comma-separated value string.
     * Each item is trimmed of surrounding whitespace.
     * Example: {@code "value1, value2, value3"}
     */
    private static Filter buildIsNotInFilter(String key, String value) {
        return metadataKey(key).isNotIn(parseList(value));
    }

    private static List<Object> parseList(String value) {
        // Each item is typed separately, so "1, a, 2.5" gives [1L, "a", 2.5]; an empty item such
        // as in "a,,b" stays an empty string.
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .map(FilterUtils::parseValue)
                .toList();
    }

    private static boolean isValidConfig(FilterConfig config) {
        return config.isEnable()
                && config.getKey() != null && !config.getKey().isBlank()
                && config.getValue() != null && !config.getValue().isBlank();
    }
}
