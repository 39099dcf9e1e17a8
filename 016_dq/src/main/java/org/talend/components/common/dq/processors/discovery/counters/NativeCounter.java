package org.talend.components.common.dq.processors.discovery.counters;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.talend.components.common.dq.constants.DiscoveryPropNames;
import org.talend.dataquality.semantic.recognizer.CategoryFrequency;
import org.talend.dataquality.statistics.type.AvroDataTypeDiscoveryAnalyzer;
import org.talend.dataquality.statistics.type.DataTypeEnum;

/**
 * Native data type counts per field, read from the native aggregate property.
 */
public class NativeCounter extends DataTypeCounter {

    @Override
    public String getAggregatePropName() {
        return DiscoveryPropNames.NATIVE_AGGREGATE;
    }

    @Override
    protected String getMatchingPropName() {
        return DiscoveryPropNames.AGGREGATE_MATCHINGS;
    }

    public static NativeCounter ofResultSchema(Schema schema) {
        NativeCounter nativeCounter = new NativeCounter();
        nativeCounter.extractAnalyzerResults(schema);
        return nativeCounter;
    }

    /**
     * Mere several counters aggregated over different partitions of data into one aggregated result.
     *
     * @param counters a list of counters to merge.
     * @return merged counter.
     */
    public static NativeCounter mergeCounters(Iterable<NativeCounter> counters) {
        return mergeCounters(counters, new NativeCounter());
    }

    @Override
    public ColumnCounter matchingAsColumnCounter(Map<String, Object> props) {
        List<MatchingCounter> matchingCounters = ((List<Map<String, Object>>) props.get(DiscoveryPropNames.AGGREGATE_MATCHINGS))
                .stream()
                .map(matching -> new MatchingCounter((String) matching.get(DiscoveryPropNames.MATCHING_NATIVE_TYPE_NAME),
                        (String) matching.get(DiscoveryPropNames.MATCHING_NATIVE_TYPE_NAME),
                        parseToLong(matching.get(AvroDataTypeDiscoveryAnalyzer.TOTAL_FIELD))))
                .collect(Collectors.toList());
        return new ColumnCounter(matchingCounters,
                matchingCounters.stream().mapToLong(CategoryFrequency::getCount).sum());
    }

    /**
     * merge union fields schemas: remove "null" columns and merge their counts with the companion columns
     * (need to remove the Union[NULL, xxx] name because it does not seem to be used in the discovery of a column value)
     * 
     * @return a copy of this counter with null counts merged with non-null companion fields
     */
    public NativeCounter mergeNulls() {
        Map<String, ColumnCounter> c = this.counters.entrySet().stream().filter(e -> !e.getKey().endsWith("null")) //$NON-NLS-1$
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Returns this same instance when there is nothing to merge, otherwise a new counter.
        if (c.size() == this.counters.size()) {
            // no null type => nothing to merge
            return this;
        }

        // Null-branch values are counted as EMPTY so they lower the non-empty share used in
        // thresholds.
        Function<Long, ColumnCounter> createEmpty = total -> new ColumnCounter(
                Collections.singletonList(
                        new MatchingCounter(DataTypeEnum.EMPTY.name(), DataTypeEnum.EMPTY.name(), total)),
                total);
        for (Map.Entry<String, ColumnCounter> entry : this.counters.entrySet()) {
            if (entry.getKey().endsWith("null")) { //$NON-NLS-1$
                // Union field => add counts from the companion column to the companion
                // (need to remove the Union[NULL, xxx] name because it does not seem to be used in the discovery of a
                // column value)
                String unionBaseName = entry.getKey().substring(0, entry.getKey().length() - ".null".length()); //$NON-NLS-1$
                // The companion is a key made of the base name followed by the "." separator.
                Optional<String> companionFieldName = c.keySet().stream().filter(key -> key.startsWith(unionBaseName + ".")).findFirst(); //$NON-NLS-1$
                if (companionFieldName.isPresent()) {
                    c.put(companionFieldName.get(),
                            ColumnCounter.merge(c.get(companionFieldName.get()), createEmpty.apply(entry.getValue().getTotal())));
                } else {
                    // if there is no companion to put the empty value, create a column with only null values
                    c.put(entry.getKey(), createEmpty.apply(entry.getValue().getTotal()));
                }
            }
        }
        NativeCounter result = new NativeCounter();
        result.counters.putAll(c);
        return result;
    }

    public static Map<String, Object> matchingCountersAsProps(List<MatchingCounter> matchingCounters, long total) {
        List<Map<String, Object>> categories = matchingCounters.stream()
                .map(mc -> new HashMap<String, Object>() {

                    {
                        // The category id is written under the data type key; for native counters
                        // it equals the type name.
                        put(DiscoveryPropNames.MATCHING_NATIVE_TYPE_NAME, mc.getCategoryId());
                        put(DiscoveryPropNames.MATCHING_TOTAL, mc.getCount());
                        put(DiscoveryPropNames.MATCHING_SCORE, mc.getScore());
                    }
                }).collect(Collectors.toList());
        return new HashMap<String, Object>() {

            {
                put(DiscoveryPropNames.AGGREGATE_MATCHINGS, categories);
                put(DiscoveryPropNames.AGGREGATE_TOTAL, total);
            }
        };
    }

}
