package org.talend.components.processing.functions.model.stats;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.daikon.statistic.pojo.KeyValueStatistic;
import org.talend.daikon.statistic.pojo.Statistic;

/**
 * Define a {@link StatisticsProvider}.
 * Used to access pre-calculated statistics on a {@link org.talend.components.processing.functions.model.RecordBuilder} and a selected field.
 */
public class StatisticsProvider {

    /**
     * Singleton.
     */
    private static StatisticsProvider singleton;

    /**
     *
     * @return the singleton
     */
    public static StatisticsProvider singleton() {
        // Created lazily on the first call; every later call returns the same instance.
        if (singleton == null) {
            singleton = new StatisticsProvider();
        }
        return singleton;
    }

    /**
     * Retrieve The {@link KeyValueStatistic} of pre calculated statistics with a specific key & value, on a selected field.
     *
     * @param recordBuilder the recordBuilder by which we have access to stats
     * @param fieldId the fieldId of the selected field
     * @param statsKey the key of statistics to access
     * @param statsType the type of statistics
     * @param valueType the type of value into statistics
     * @return the statistics
     */
    private <V extends Serializable, T extends Statistic<V>> Optional<T> getStatistics(final RecordBuilder recordBuilder,
                                                                                       final String fieldId,
                                                                                       final String statsKey,
                                                                                       final Class<T> statsType,
                                                                                       final Class<V> valueType) {
        // The result is empty when the field has no statistics or none under statsKey.
        return recordBuilder
                .getStats(fieldId)
                .map(stats -> stats.get(statsKey))
                .filter(statsType::isInstance)
                .map(statsType::cast);
    }

    /**
     * Retrieve The {@link KeyValueStatistic} of pre calculated patternFrequencies statistics on a selected field.
     * The key is the pattern
     * The value is the pattern frequency
     *
     * @param recordBuilder the recordBuilder by which we have access to stats
     * @param fieldId the fieldId of the selected field
     * @return the statistics
     */
    public Map<String, Integer> getPatternFrequencies(final RecordBuilder recordBuilder,
                                                      final String fieldId) {
        final Optional<KeyValueStatistic<Integer>> oStat = getStatistics(
                recordBuilder,
                fieldId,
                "patternFrequencies",
                KeyValueStatistic.class,
                Integer.class);
        // A field without pattern statistics yields an empty map, never null.
        return oStat.map(KeyValueStatistic::getValue).orElseGet(Collections::emptyMap);
    }

    /**
     * Order pre calculated patternFrequencies statistics on a selected field in descending order on value.
     *
     * @param recordBuilder the recordBuilder by which we have access to stats
     * @param fieldId the fieldId of the selected field
     * @return the ordered list of the most significant pattern
     */
    public List<String> getOrderedPatternFrequencies(final RecordBuilder recordBuilder,
                                                     final String fieldId) {
        // Patterns are sorted by frequency, highest first; e.g. {"Aaa"=3, "999"=7} gives ["999",
        // "Aaa"].
        Comparator<Map.Entry<String, Integer>> comparator = Map.Entry.comparingByValue();
        return getPatternFrequencies(recordBuilder, fieldId)
                .entrySet()
                .stream()
                .sorted(comparator.reversed())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Check pre calculated dataFrequencies statistics on a selected field if all values match the filter.
     *
     * @param recordBuilder the recordBuilder by which we have access to stats
     * @param fieldId the fieldId of the selected field
     * @param filter the filter to apply
     * @return true if all values match the filter, false otherwise
     */
    private boolean containsOnly(final RecordBuilder recordBuilder,
                                 final String fieldId,
                                 final Predicate<String> filter) {
        final Optional<KeyValueStatistic<Integer>> oStat = getStatistics(
                recordBuilder,
                fieldId,
                "dataFrequencies",
                KeyValueStatistic.class,
                Integer.class);
        // Missing dataFrequencies statistics give false, but statistics with no values give true
        // because allMatch on an empty key set is true.
        return oStat
                .map(KeyValueStatistic::getValue)
                .map(stat -> stat.keySet().stream().allMatch(filter))
                .orElse(false);
    }

    /**
     * Check pre calculated dataFrequencies statistics on a selected field if all values are empty strings.
     *
     * @param recordBuilder the recordBuilder by which we have access to stats
     * @param fieldId the fieldId of the selected field
     * @return true if all values are empty strings, false otherwise
     */
    public boolean containsOnlyEmpty(final RecordBuilder recordBuilder,
                                     final String fieldId) {
        // Only the distinct values are tested, not their counts; a single " " value makes this
        // false.
        return containsOnly(
                recordBuilder,
                fieldId,
                StringUtils::isEmpty);
    }

    /**
     * Check pre calculated dataFrequencies statistics on a selected field if all values are empty or blank strings.
     *
     * @param recordBuilder the recordBuilder by which we have access to stats
     * @param fieldId the fieldId of the selected field
     * @return true if all values are empty or blank strings, false otherwise
     */
    public boolean containsOnlyEmptyOrBlank(final RecordBuilder recordBuilder,
                                            final String fieldId) {
        // Whitespace-only values also pass, so a field holding only "" and " " gives true.
        return containsOnly(
                recordBuilder,
                fieldId,
                StringUtils::isBlank);
    }
}
