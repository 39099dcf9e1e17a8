/*
 * Holds the string values of a record's key fields and orders keys so they can serve as sorted map
 * keys, while equality and hash code come from the value list.
 */
package org.talend.components.processing.functions.join.finder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode
public class RecordKey implements Serializable, Comparable<RecordKey> {

    @Getter
    private final List<String> values;

    @Override
    public int compareTo(final RecordKey o) {
        if (o == null) {
            return -1;
        }

        int result = 0;
        Iterator<String> thisValues = values.iterator();
        Iterator<String> otherValues = o.values.iterator();

        Comparator<String> comparator = Comparator.nullsLast(Comparator.naturalOrder());

        // Compares position by position with nulls after any string, stopping at the first
        // difference, so ["a", null] against ["a", "b"] gives a positive result.
        while (result == 0 && thisValues.hasNext() && otherValues.hasNext()) {
            String thisNext = thisValues.next();
            String otherNext = otherValues.next();

            result = comparator.compare(thisNext, otherNext);
        }

        // When one list is a prefix of the other, the shorter key sorts first, so ["a"] comes
        // before ["a", "b"].
        if (result == 0) {
            return values.size() - o.values.size();
        }

        return result;
    }

}
