/*
 * Keeps one date parser per field name, each holding that field's date patterns, either ranked
 * from pattern statistics or built from one given pattern. A FieldDateParser reads text as epoch
 * milliseconds, then through its patterns via DateParser, then in ISO date-time and ISO date
 * forms. It formats with its first pattern or the default one. The outer class looks up a field's
 * parser by name, or tries each field's parser until one succeeds.
 */
package org.talend.components.processing.date;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.components.processing.functions.model.stats.StatisticsProvider;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
@Getter
public class FieldsDateParser {

    @Getter
    public static class FieldDateParser {

        private final String fieldName;

        private final List<DatePattern> patterns;

        /**
         * Matches an optional minus, digits and an optional decimal part; decimals fail
         * Long.parseLong and fall through to pattern parsing.
         */
        private final Pattern patternNumeric = Pattern.compile("-?\\d+(\\.\\d+)?");

        private FieldDateParser(String fieldName, List<DatePattern> patterns) {
            this.fieldName = fieldName;
            this.patterns = Collections.unmodifiableList(patterns);
        }

        public Optional<LocalDateTime> parse(String input) {
            try {
                // Any whole-number text is read as epoch milliseconds in UTC before any pattern is
                // tried, e.g. 86400000 becomes midnight one day after the epoch.
                if (input != null && patternNumeric.matcher(input).matches()) {
                    return Optional.of(LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(input)), ZoneOffset.UTC));
                }
            } catch (DateTimeException | NumberFormatException e) {
                log.trace("Unable to parse date {} for field {} using long cast", input, fieldName, e);
            }

            try {
                // Null or blank input returns empty here; any other value returns unless every
                // pattern throws, in which case the ISO attempts below run.
                return Optional.ofNullable(input).filter(StringUtils::isNotBlank)
                        .map(text -> DateParser.parseDateFromPatterns(text, patterns));
            } catch (DateTimeException e) {
                log.trace("Unable to parse date {} for field={}", input, fieldName, e);
            }
            try {
                return Optional.of(LocalDateTime.parse(input));
            } catch (DateTimeException e) {
                log.trace("Unable to parse date '{}' using LocalDateTime.", input, e);
            }
            // ISO date alone, taken at the start of the day; if this also fails the result is
            // empty.
            try {
                return Optional.of(LocalDate.parse(input).atStartOfDay());
            } catch (DateTimeException e) {
                log.trace("Unable to parse date '{}' using LocalDate.", input, e);
                return Optional.empty();
            }
        }

        public Optional<String> format(final LocalDateTime input) {
            if (input == null) {
                return Optional.empty();
            }
            try {
                // Uses the first pattern, which is the most frequent when built from statistics,
                // or the non-strict default when the list is empty.
                DatePattern pattern = patterns.stream().findFirst().orElse(DatePattern.defaultPattern);
                return Optional.of(pattern.toString(input));
            } catch (DateTimeException e) {
                log.trace("Unable to format date {} for field={}", input, fieldName, e);
                return Optional.empty();
            }
        }

        public static FieldDateParser getFromStats(String fieldName, RecordBuilder recordBuilder) {
            return new FieldDateParser(fieldName, DateParser.getPatterns(StatisticsProvider.singleton().getPatternFrequencies(recordBuilder, fieldName)));
        }

        public static FieldDateParser getFromPattern(String fieldName, String pattern) {
            // A blank or rejected pattern gives an empty list, leaving parse with the epoch and
            // ISO forms only and format with the default pattern.
            return new FieldDateParser(
                    fieldName,
                    DateParser.buildPattern(pattern).map(Collections::singletonList).orElseGet(Collections::emptyList));
        }
    }

    private final Map<String, FieldDateParser> patternsByField;

    public FieldsDateParser(Map<String, FieldDateParser> patternsByField) {
        // The copy into a ConcurrentHashMap rejects null field names or parsers with a
        // NullPointerException, and the unmodifiable wrapper blocks later changes.
        this.patternsByField = Collections.unmodifiableMap(new ConcurrentHashMap<>(patternsByField));
    }

    public boolean isEmpty() {
        return patternsByField.isEmpty();
    }

    public Optional<LocalDateTime> parse(String fieldName, String input) {
        return patternsByField.get(fieldName).parse(input);
    }

    public Optional<LocalDateTime> parse(String input) {
        // Map iteration order is unspecified, so when several fields could read the input, which
        // field's parser wins is not fixed.
        for (FieldDateParser parser : patternsByField.values()) {
            Optional<LocalDateTime> date = parser.parse(input);
            if (date.isPresent()) {
                return date;
            }
        }
        return Optional.empty();
    }

    public Optional<String> format(final String fieldName, final LocalDateTime input) {
        return patternsByField.get(fieldName).format(input);
    }

    public FieldDateParser any() {
        // Returns an arbitrary field's parser; with no fields configured it throws
        // BadConfigurationException.
        return patternsByField.values().stream().findAny().orElseThrow(() -> new BadConfigurationException("Can't get patterns from empty list"));
    }

    public static FieldsDateParser getFromStats(List<Schema.Entry> fields, RecordBuilder recordBuilder) {
        // Collectors.toMap throws IllegalStateException if two entries share a name.
        return new FieldsDateParser(fields.stream().map(Schema.Entry::getName)
                .collect(Collectors.toMap(
                        Function.identity(),
                        fieldName -> FieldDateParser.getFromStats(fieldName, recordBuilder)
                ))
        );
    }

    public static FieldsDateParser getFromPattern(List<Schema.Entry> fields, String pattern) {
        return new FieldsDateParser(fields.stream().map(Schema.Entry::getName)
                .collect(Collectors.toMap(
                        Function.identity(),
                        fieldName -> FieldDateParser.getFromPattern(fieldName, pattern)
                ))
        );
    }
}
