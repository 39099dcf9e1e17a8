package org.talend.components.processing.functions.join.finder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.sdk.component.api.record.Record;

public class RegistryFiller {

    private final RecordsRegistry registry;

    private final List<String> keyFields = new ArrayList<>();

    public RegistryFiller(RecordsRegistry registry, List<String> keyFields) {
        this.registry = registry;

        if (keyFields != null) {
            this.keyFields.addAll(keyFields);
        }
    }

    public synchronized void addAll(final Iterator<Record> records) {
        // Clearing first makes each fill replace, not extend, earlier contents.
        this.registry.clear();
        records.forEachRemaining(this::register);
    }

    // Only the first record for a given key is kept.
    private void register(final Record inputRecord) {
        // Values that are not strings are keyed by their string form; absent values become null,
        // so such records share a key with other nulls in that position.
        List<String> values = this.keyFields.stream()
                .map(field -> inputRecord.get(Object.class, field))
                .map(x -> (x == null) ? null : String.valueOf(x))
                .collect(Collectors.toList());

        RecordKey key = new RecordKey(values);

        // Only the first record for a key is kept; later duplicates are dropped silently.
        if (this.registry.get(key) == null) {
            this.registry.put(key, inputRecord);
        }
    }
}
