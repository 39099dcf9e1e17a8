/*
 * Keeps lookup records in memory in a TreeMap, so keys are matched through RecordKey.compareTo
 * rather than hash codes, and entries stay ordered by key.
 */
package org.talend.components.processing.functions.join.finder.registries;

import java.util.Map;
import java.util.TreeMap;

import org.talend.components.processing.functions.join.finder.RecordKey;
import org.talend.components.processing.functions.join.finder.RecordsRegistry;
import org.talend.sdk.component.api.record.Record;

public class MemRegistry implements RecordsRegistry {

    public final Map<RecordKey, Record> records = new TreeMap<>();

    @Override
    public void clear() {
        this.records.clear();
    }

    @Override
    public Record get(RecordKey keyValue) {
        return this.records.get(keyValue);
    }

    @Override
    public void put(RecordKey keyValue, Record inputRecord) {
        // Replaces any record already stored under an equal key.
        this.records.put(keyValue, inputRecord);
    }
}
