/*
 * Counts of matched categories per column, keyed by field path. Subclasses name the aggregate and
 * matching props and turn one aggregate map into a ColumnCounter. extractAnalyzerResults fills the
 * map from a schema's per-field aggregate props, while merge and mergeCounters fold counters from
 * separate partitions together column by column.
 */
package org.talend.components.common.dq.processors.discovery.counters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.apache.avro.Schema;
import org.talend.dataquality.common.util.AvroUtils;

import lombok.EqualsAndHashCode;

/**
 * Equality compares the counters map.
 */
@EqualsAndHashCode
public abstract class DataTypeCounter implements Serializable {

    protected final Map<String, ColumnCounter> counters = new HashMap<>();

    public abstract String getAggregatePropName();

    protected abstract String getMatchingPropName();

    /**
     * Returns a new empty counter for an unknown path without storing it, so lookups never add
     * columns.
     */
    public ColumnCounter getColumnCounter(String fieldName) {
        return counters.getOrDefault(fieldName, new ColumnCounter());
    }

    public abstract ColumnCounter matchingAsColumnCounter(Map<String, Object> props);

    /**
     * Accepts Long or Integer directly and otherwise parses the string form, so "42" gives 42;
     * non-numeric text throws NumberFormatException.
     */
    protected long parseToLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        return Long.parseLong(obj.toString());
    }

    protected void extractAnalyzerResults(Schema schema) {
        Map<String, Object> objectMap = AvroUtils.extractProperties(schema, getAggregatePropName());
        for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
            Map<String, Object> props = (Map<String, Object>) entry.getValue();
            // Aggregates that are null, empty or lack the matching list are skipped, so those
            // columns later read as empty counters.
            if (props != null && !props.isEmpty() && props.containsKey(getMatchingPropName())) {
                counters.put(entry.getKey(), matchingAsColumnCounter(props));
            }
        }
    }

    /**
     * Mutates and returns c1, leaving c2 unchanged. Columns present in both are combined with
     * ColumnCounter.merge, and the others are added by reference.
     */
    public static <T extends DataTypeCounter> T merge(T c1, T c2) {
        for (Map.Entry<String, ColumnCounter> entry : c2.counters.entrySet()) {
            c1.counters.merge(entry.getKey(), entry.getValue(), ColumnCounter::merge);
        }
        return c1;
    }

    /**
     * Sequential reduce from identity: identity itself receives every column, and an empty
     * iterable returns it unchanged.
     */
    public static <T extends DataTypeCounter> T mergeCounters(Iterable<T> counters, T identity) {
        return StreamSupport.stream(counters.spliterator(), false).reduce(identity, DataTypeCounter::merge);
    }

    /**
     * Lists each column path with its total, followed by one line per matching.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(this.getClass().getSimpleName()).append(" {\n");
        for (Map.Entry<String, ColumnCounter> entry : this.counters.entrySet()) {
            sb.append(" - ").append(entry.getKey()).append(": total=").append(entry.getValue().getTotal()).append("\n");
            for (MatchingCounter mc : entry.getValue().getMatchingList()) {
                sb.append("   > ").append(mc).append("\n");
            }
        }
        sb.append("}\n");
        return sb.toString();
    }
}
