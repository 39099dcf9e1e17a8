/*
 * Maps each field path to its FieldQualityCounter and creates a counter the first time a path is
 * updated. Two whole maps merge path by path. Two methods re-key the map: one folds child paths
 * onto the container path computed by AvroUtil, and the other folds a path ending in ".null" onto
 * a sibling path with the same prefix. Merge and both re-keying methods return new instances and
 * leave the receiver's map as it was.
 */
package org.talend.components.common.dq.processors.validation.counters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.talend.components.common.dq.processors.validation.AvroUtil;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@SuppressWarnings("java:S3776")
public class FieldsQualityCounter implements Serializable {

    private final Map<String, FieldQualityCounter> counter;

    public FieldsQualityCounter() {
        this(new HashMap<>());
    }

    /**
     * The map is stored as given and shared with the caller. The update methods mutate it, so it
     * must be modifiable.
     */
    public FieldsQualityCounter(Map<String, FieldQualityCounter> counter) {
        this.counter = counter;
    }

    public void updateQuality(String fieldPath, int quality) {
        counter.computeIfAbsent(fieldPath, k -> new FieldQualityCounter()).updateCombinedQuality(quality);
    }

    public void updateTypeQuality(String fieldPath, int quality) {
        counter.computeIfAbsent(fieldPath, k -> new FieldQualityCounter()).updateTypeQuality(quality);
    }

    public void updateRuleQuality(String fieldPath, String id, int quality) {
        counter.computeIfAbsent(fieldPath, k -> new FieldQualityCounter()).updateRuleQuality(id, quality);
    }

    public void setFieldQualityCounter(String fieldPath, FieldQualityCounter fieldQualityCounter) {
        counter.put(fieldPath, fieldQualityCounter);
    }

    public FieldQualityCounter getFieldQualityCounter(String fieldPath) {
        // Returns null for an unknown path instead of creating an entry.
        return counter.getOrDefault(fieldPath, null);
    }

    public FieldQualityCounter aggregateFieldsQuality() {
        // Collapses all fields into one counter. With no fields the result has all-zero counts and
        // no rules.
        return FieldQualityCounter.merge(counter.values());
    }

    public static FieldsQualityCounter merge(FieldsQualityCounter c1, FieldsQualityCounter c2) {
        // A path present in only one input keeps that input's FieldQualityCounter object in the
        // result. Paths present in both are merged into a new counter.
        return new FieldsQualityCounter(
                Stream.concat(c1.counter.entrySet().stream(), c2.counter.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, FieldQualityCounter::merge)));
    }

    public static FieldsQualityCounter merge(Iterable<FieldsQualityCounter> counters) {
        return StreamSupport.stream(counters.spliterator(), false).reduce(new FieldsQualityCounter(), FieldsQualityCounter::merge);
    }

    /**
     * Given a type quality counter {@link FieldsQualityCounter} from a {@link org.apache.avro.Schema}, aggregate type quality
     * counters of fields that are children of a record, to assign their quality to the parent record field path.
     */
    public FieldsQualityCounter aggregateContainersTypeCounters() {
        // Every entry is re-keyed by its container path. Children that map to the same container
        // are merged, so that container's counts are their sums. A container with only one child
        // keeps that child's counter object.
        return new FieldsQualityCounter(counter.entrySet().stream()
                .collect(Collectors.toMap(fp -> AvroUtil.getContainerFieldPath(fp.getKey()), Map.Entry::getValue,
                        FieldQualityCounter::merge)));
    }

    /**
     * Each key ending in ".null" is replaced by the first other key that starts with the same
     * prefix up to and including its last dot, or by itself if there is none. For example, with
     * keys "a.null" and "a.x", "a.null" folds into "a.x" and their counters are merged. The
     * sibling is chosen by key-set iteration order, which this code does not fix when several keys
     * match. All other keys keep their path.
     */
    public FieldsQualityCounter aggregateNullValues() {
        // map permitting to know which field name should be used to replace a field named something.null
        Map<String, String> companionFieldName = counter.keySet().stream()
                .filter(key -> key.endsWith(".null"))
                // find the companion field used in the counter
                .collect(Collectors.toMap(key -> key, key -> counter.keySet().stream()
                        .filter(n -> !n.equals(key) && n.startsWith(key.substring(0, key.lastIndexOf('.') + 1))).findFirst().orElse(key)));

        // merge the values
        return new FieldsQualityCounter(counter.entrySet().stream()
                .collect(Collectors.toMap(fp -> companionFieldName.getOrDefault(fp.getKey(), fp.getKey()), Map.Entry::getValue,
                        FieldQualityCounter::merge)));
    }
}
