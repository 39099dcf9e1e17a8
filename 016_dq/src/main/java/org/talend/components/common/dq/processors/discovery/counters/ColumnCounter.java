/*
 * Holds one column's matchings together with its total count, and merges two such columns by
 * category id. Lombok @Data generates getters, equals, hashCode and toString over the two final
 * fields.
 */
package org.talend.components.common.dq.processors.discovery.counters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Container for all the matching for a given column, and the total matching count
 */
@Data
public class ColumnCounter implements Serializable {

    private final List<MatchingCounter> matchingList;

    private final long total;

    /**
     * Empty counter with total 0, returned for fields that have no recorded counts.
     */
    public ColumnCounter() {
        this(Collections.emptyList(), 0);
    }

    public ColumnCounter(List<MatchingCounter> matchingList, long total) {
        this.matchingList = Objects.requireNonNull(matchingList);
        this.total = total;
    }

    /**
     * Sums entries that share a category id and keeps the others, cc1's first. Example: {A:3, B:2}
     * total 5 merged with {A:1, C:4} total 5 gives {A:4, B:2, C:4} total 10.
     */
    public static ColumnCounter merge(ColumnCounter cc1, ColumnCounter cc2) {
        List<MatchingCounter> mergedMatchingList = new ArrayList<>();
        for (MatchingCounter mc1 : cc1.matchingList) {
            Optional<MatchingCounter> mc2 = cc2.matchingList.stream()
                    .filter(mc -> mc.getCategoryId().equals(mc1.getCategoryId())).findFirst();
            if (mc2.isPresent()) {
                mergedMatchingList.add(mc1.merge(mc2.get()));
            } else {
                mergedMatchingList.add(mc1);
            }
        }
        for (MatchingCounter mc2 : cc2.matchingList) {
            if (cc1.matchingList.stream().noneMatch(mc -> mc.getCategoryId().equals(mc2.getCategoryId()))) {
                mergedMatchingList.add(mc2);
            }
        }
        // The total is the sum of both totals, not recomputed from the matchings.
        return new ColumnCounter(mergedMatchingList, cc1.total + cc2.total);
    }

    /**
     * Returns a new list in descending natural order of the matchings; the inputs are not
     * reordered.
     */
    public List<MatchingCounter> getMatchingListSorted() {
        return getMatchingList().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    }
}
