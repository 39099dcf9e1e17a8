/*
 * Turns pattern statistics into an ordered list of strict DatePattern objects and tries them in
 * turn to read text as a LocalDateTime. getPatterns builds each entry through buildPattern, and
 * its output is the list parseDateFromPatterns walks. List order therefore decides which pattern
 * wins when several could read the same text.
 */
package org.talend.components.processing.date;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class DateParser {

    private DateParser() {

    }

    /**
     * Build list of pattern from statistics result
     *
     * @param patternsFrequency the patterns and their associated frequency
     * @return list of date pattern
     */
    public static List<DatePattern> getPatterns(Map<String, Integer> patternsFrequency) {
        // Sorts by descending frequency so the most common pattern is tried first; e.g.
        // {yyyy-MM-dd=5, dd/MM/yyyy=9} gives dd/MM/yyyy then yyyy-MM-dd. Blank or rejected
        // patterns are dropped.
        return patternsFrequency.entrySet().stream()
                .sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()))
                .map(Map.Entry::getKey)
                .distinct()
                .map(DateParser::buildPattern)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Convert pattern to a formatter used to parse date
     *
     * @param pattern String
     * @return the optional date pattern
     */
    public static final Optional<DatePattern> buildPattern(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new DatePattern(pattern, true));
        } catch (IllegalArgumentException e) {
            log.debug("Unable to parse pattern '{}'", pattern, e);
            return Optional.empty();
        }

    }

    public static LocalDateTime parseDateFromPatterns(String value, List<DatePattern> patterns) {
        if (value == null) {
            throw new DateTimeException("cannot parse null");
        }
        // Each pattern is tried first as a full date-time, then as a date alone set to midnight;
        // the first success returns, and an empty list goes straight to the exception below.
        for (DatePattern pattern : patterns) {
            try {
                return pattern.toDateTime(value);
            } catch (Exception e) {
                log.trace("Unable to parse date '{}' using LocalDateTime.", value, e);
                try {
                    return pattern.toDate(value).atStartOfDay();
                } catch (Exception e2) {
                    log.trace("Unable to parse date '{}' using LocalDate.", value, e2);
                }
            }
        }
        throw new DateTimeException("'" + value + "' does not match any known pattern");
    }
}
