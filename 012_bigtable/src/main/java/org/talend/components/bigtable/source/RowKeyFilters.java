/*
 * Maps each filter kind to an action that narrows a Bigtable Query, run once per String array in
 * the given list.
 */
package org.talend.components.bigtable.source;

import com.google.cloud.bigtable.data.v2.models.Query;

import java.util.List;
import java.util.function.BiConsumer;

public enum RowKeyFilters {
    NONE((query, value) -> {}),
    ROW_KEY((query, value) -> query.rowKey(value[0])),
    /**
     * Uses value[0] as range start and value[1] as end, so shorter arrays throw.
     */
    RANGE((query, value) -> query.range(value[0], value[1])),
    PREFIX((query, value) -> query.prefix(value[0]));

    private BiConsumer<Query, String[]> consumer;

    RowKeyFilters(final BiConsumer<Query, String[]> consumer) {
        this.consumer = consumer;
    }

    public void applyQueryFilters(final Query query, final List<String[]> values) {
        // An empty list leaves the query unchanged, as NONE does for any list.
        values.forEach(value -> this.consumer.accept(query, value));
    }
}
