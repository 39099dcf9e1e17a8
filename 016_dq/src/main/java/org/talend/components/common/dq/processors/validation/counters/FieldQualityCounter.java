/*
 * Keeps per-field quality tallies: one counter for the combined quality, one for type quality, and
 * one rule counter per DQ rule id, created the first time that id is updated. The update methods
 * fill an instance, and merge combines two instances by adding the counters pairwise and joining
 * the rule maps by id. The results are exported as nested maps of counts.
 */
package org.talend.components.common.dq.processors.validation.counters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@SuppressWarnings("java:S3776")
public class FieldQualityCounter implements Serializable {

    /**
     * Quality in the combined quality set.
     */
    private QualityCounter combinedQuality = new QualityCounter();
    /**
     * Type quality that may or may not be part of the combined quality.
     */
    private QualityCounter typeQuality = new QualityCounter();
    /**
     * Each quality that comes from a DQ rule on this data path.
     */
    private Map<String, RuleQualityCounter> dqRulesQuality = new HashMap<>();

    /**
     * Starts with an empty type counter and an empty, modifiable rule map. The given combined
     * counter is stored by reference, not copied.
     */
    public FieldQualityCounter(QualityCounter combinedQuality) {
        this(combinedQuality, new QualityCounter(), new HashMap<>());
    }

    public boolean hasRulesQuality() {
        return !dqRulesQuality.isEmpty();
    }

    public void updateCombinedQuality(int quality) {
        combinedQuality.update(quality);
    }

    public void updateTypeQuality(int quality) {
        typeQuality.update(quality);
    }

    public void updateRuleQuality(String id, int quality) {
        // A rule id seen for the first time gets a fresh counter. For example, updating "r1" with
        // 1 and then -1 leaves one entry with nbValid 1 and nbInvalid 1.
        dqRulesQuality.computeIfAbsent(id, k -> new RuleQualityCounter()).update(quality);
    }

    /**
     * Returns a new instance and leaves both inputs unchanged. A rule id present in only one input
     * keeps that input's RuleQualityCounter object in the result, so later updates through the
     * result also change that input's counter. Ids present in both inputs are summed into a new
     * counter.
     */
    public static FieldQualityCounter merge(FieldQualityCounter c1, FieldQualityCounter c2) {
        return new FieldQualityCounter(
                QualityCounter.merge(c1.getCombinedQuality(), c2.getCombinedQuality()),
                QualityCounter.merge(c1.getTypeQuality(), c2.getTypeQuality()),
                Stream.concat(c1.getDqRulesQuality().entrySet().stream(), c2.getDqRulesQuality().entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, RuleQualityCounter::merge)));
    }

    public static FieldQualityCounter merge(Iterable<FieldQualityCounter> counters) {
        // Folds from a fresh empty counter, so an empty iterable gives all-zero counts and no
        // rules.
        return StreamSupport.stream(counters.spliterator(), false).reduce(new FieldQualityCounter(), FieldQualityCounter::merge);
    }

    public Map<String, Integer> combinedQualityAsMap() {
        return combinedQuality.asMap();
    }

    public Map<String, Integer> typeQualityAsMap() {
        return typeQuality.asMap();
    }

    public Map<String, Object> dqRulesAsMap() {
        // Each rule id maps to its RuleQualityCounter.asMap(), for example {"r1": {"valid": 2,
        // "invalid": 0, "NA": 1, "NE": 0}}.
        return dqRulesQuality.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().asMap()));
    }

    /**
     * Reverses dqRulesAsMap for the rule map only. Every inner map must hold all four rule keys,
     * or RuleQualityCounter.fromMap fails.
     */
    public static Map<String, RuleQualityCounter> dqRulesQualityFromMap(Map<String, Map<String, Integer>> propsMap) {
        return propsMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> RuleQualityCounter.fromMap(e.getValue())));
    }
}
