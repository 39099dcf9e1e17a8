/*
 * Tallies semantic-type matches per column on top of DataTypeCounter, reading per-column
 * "matching" entries from a result schema's properties through extractAnalyzerResults.
 * ofResultSchema builds a counter from one schema, mergeCounters combines several into a fresh
 * instance, and mergeNulls then folds counters kept for null union branches into a sibling branch
 * of the same column. matchingAsColumnCounter turns a property map into a ColumnCounter of
 * MatchingCounter items, and matchingCountersAsProps builds a property map from such items.
 */
package org.talend.components.common.dq.processors.discovery.counters;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

public class SemanticCounter extends DataTypeCounter {

    @Override
    public String getAggregatePropName() {
        return "talend.component.semanticType";
    }

    @Override
    protected String getMatchingPropName() {
        return "matching";
    }

    public static SemanticCounter ofResultSchema(Schema schema) {
        SemanticCounter semanticCounter = new SemanticCounter();
        semanticCounter.extractAnalyzerResults(schema);
        return semanticCounter;
    }

    /**
     * Returns either this instance, when no key ends in "null", or a new counter. Each
     * null-suffixed key has five characters removed to get its base name, so "city.null" gives
     * "city". The first other key starting with "city." (for example "city.string") is merged with
     * a counter that has no matchings but carries the null branch's total. When no such sibling
     * exists, the null key is kept with an empty matching list and its total.
     */
    public SemanticCounter mergeNulls() {
        Map<String, ColumnCounter> c = this.counters.entrySet()
                .stream()
                .filter(entry -> !entry.getKey().endsWith("null"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Same size means the filter removed nothing, so there is nothing to fold and no copy is
        // made.
        if (c.size() == this.counters.size()) {
            return this;
        }
        for (Map.Entry<String, ColumnCounter> entry : this.counters.entrySet()) {
            if (entry.getKey().endsWith("null")) {
                String unionBaseName = entry.getKey().substring(0, entry.getKey().length() - 5);
                Optional<String> companionFieldName = c.keySet()
                        .stream()
                        .filter(key -> key.startsWith(unionBaseName + ".")) //$NON-NLS-1$
                        .findFirst();
                if (companionFieldName.isPresent()) {
                    c.put(companionFieldName.get(), ColumnCounter.merge(c.get(companionFieldName.get()),
                            new ColumnCounter(Collections.emptyList(), entry.getValue().getTotal())));
                } else {
                    c.put(entry.getKey(), new ColumnCounter(Collections.emptyList(), entry.getValue().getTotal()));
                }
            }
        }
        SemanticCounter result = new SemanticCounter();
        result.counters.putAll(c);
        return result;
    }

    public static SemanticCounter mergeCounters(Iterable<SemanticCounter> counters) {
        return mergeCounters(counters, new SemanticCounter());
    }

    @Override
    public ColumnCounter matchingAsColumnCounter(Map<String, Object> props) {
        // The "matching" property must be a list of maps that each carry id, name, total and
        // depth. Depth is parsed from its string form with Integer.parseInt, so a missing depth
        // fails with an exception.
        List<MatchingCounter> matchingCounters = ((List<Map<String, Object>>) props.get("matching")) //
                .stream() //
                .map(matching -> new MatchingCounter(matching.get("id"), matching.get("name"), parseToLong(matching.get("total")),
                        Integer.parseInt(matching.get("depth").toString()))) //
                .collect(Collectors.toList());
        return new ColumnCounter(matchingCounters, parseToLong(props.get("total")));
    }

    /**
     * Builds one map per counter with id, name, total (the counter's count) and score, then wraps
     * the list under "matchings" together with the column total.
     */
    public static Map<String, Object> matchingCountersAsProps(List<MatchingCounter> matchingCounters, long total) {
        List<Map<String, Object>> categories = matchingCounters //
                .stream() //
                .map(mc -> new HashMap<String, Object>() {

                    {
                        put("id", mc.getCategoryId());
                        put("name", mc.getCategoryName());
                        put("total", mc.getCount());
                        put("score", mc.getScore());
                    }
                }) //
                .collect(Collectors.toList());
        return new HashMap<String, Object>() {

            {
                put("matchings", categories);
                put("total", total);
            }
        };
    }

}
