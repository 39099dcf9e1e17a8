/*
 * A category frequency for one column's values, with merge adding up the counts of two such
 * entries.
 */
package org.talend.components.common.dq.processors.discovery.counters;

import org.talend.dataquality.semantic.recognizer.CategoryFrequency;

/**
 * Counting the occurrences of a given matching in the records
 */
public class MatchingCounter extends CategoryFrequency {

    public MatchingCounter(String categoryId, String categoryName, long count) {
        super(categoryId, categoryName, count);
    }

    public MatchingCounter(String categoryId, String categoryName, long count, int categoryLevel) {
        super(categoryId, categoryName, count, categoryLevel);
    }

    /**
     * Keeps this entry's id, name and level, and ignores the argument's; no score is passed to the
     * new entry, and SchemaEnricher sets scores after merging.
     */
    public MatchingCounter merge(MatchingCounter matchingCounter) {
        return new MatchingCounter(this.getCategoryId(), this.getCategoryName(),
                this.count + matchingCounter.count, this.getCategoryLevel());
    }
}
