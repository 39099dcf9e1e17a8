/*
 * Adds chosen fields of a lookup record to a record under construction and, when a key field is
 * present, moves them to sit after the last key field. join first finds that key position in the
 * builder's current field order. It then adds each join field through FieldValue, which takes the
 * value and schema entry from the lookup record. Last, it hands the builder an EntryComparator
 * built from the new name order. A null lookup record still has each join field added to the
 * builder, with a null value.
 */
package org.talend.components.processing.functions.join.joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.talend.components.processing.functions.SchemaUtil;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Entry;

public class MixFieldsJoiner implements RecordJoiner, Serializable {

    private static final long serialVersionUID = 5860319432169149219L;

    private final List<String> joinFields = new ArrayList<>();

    /**
     * Sorted set of key field names, used only to test membership.
     */
    private final Set<String> joinKeys = new TreeSet<>();

    public MixFieldsJoiner(final Collection<String> joinFields, final Collection<String> joinKeys) {
        if (joinFields != null) {
            this.joinFields.addAll(joinFields);
        }

        if (joinKeys != null) {
            this.joinKeys.addAll(joinKeys);
        }
    }

    @Override
    public void join(final RecordBuilder builder, final Record lookupRecord) {
        List<String> currentFieldOrder = builder.getCurrentFieldOrder();

        // position of the last key field in the current record
        int last = currentFieldOrder.size() - 1;
        // Scans backward from the end for the last field named in joinKeys. The loop stops at
        // index 0 without testing it, so the check below tests whichever position it ended on.
        // With order [id, name, city] and key id, last moves 2 to 1 to 0, and that check then
        // succeeds.
        while (last > 0 && !this.joinKeys.contains(currentFieldOrder.get(last))) {
            last--;
        }

        // Values go into the builder here, before any reordering, and the returned entries are
        // kept so their names can be placed in the new order.
        List<Entry> joinedEntries = this.joinFields.stream()
                .map(field -> new FieldValue(field, lookupRecord))
                .map(fv -> fv.addValue(builder))
                .collect(Collectors.toList());

        if (last >= 0 && this.joinKeys.contains(currentFieldOrder.get(last))) {
            List<String> newOrder = new ArrayList<>(currentFieldOrder.size() + this.joinFields.size());

            if (last > 0) {
                newOrder.addAll(currentFieldOrder.subList(0, last + 1)); // including the keyLookupField
            }

            // Example: order [a, k, b] with key k and join field x gives [a, k] plus [x] plus [b],
            // that is [a, k, x, b].
            newOrder.addAll(joinedEntries.stream().map(Entry::getName).collect(Collectors.toList()));

            if (last < currentFieldOrder.size()) {
                newOrder.addAll(currentFieldOrder.subList(last + 1, currentFieldOrder.size()));
            }

            EntryComparator comparator = new EntryComparator(newOrder);

            builder.newFieldsOrder(comparator);
        }
    }

    /**
     * Orders entries by their index in the given name list. Names not in the list get -1, so they
     * sort before every listed entry.
     */
    static class EntryComparator implements Comparator<Schema.Entry> {

        final Map<String, Integer> entryOrder;

        public EntryComparator(final List<String> fieldsName) {
            // Twice the size as initial capacity keeps the map below HashMap's default load
            // factor, so it never resizes while being filled.
            this.entryOrder = new HashMap<>(fieldsName.size() * 2);

            IntStream.range(0, fieldsName.size())
                    .forEach(index -> this.entryOrder.put(fieldsName.get(index), index));
        }

        @Override
        public int compare(final Schema.Entry o1, final Schema.Entry o2) {
            Integer index1 = this.entryOrder.get(o1.getName());
            Integer index2 = this.entryOrder.get(o2.getName());

            return Optional.ofNullable(index1).orElse(-1) - Optional.ofNullable(index2).orElse(-1);
        }

    }

    static class FieldValue {

        private final String fieldName;

        private final Object value;

        private final Entry entry;

        public FieldValue(final String fieldName, final Record inputRecord) {
            this.fieldName = fieldName;
            this.value = Optional.ofNullable(inputRecord)
                    .map(rec -> rec.get(Object.class, fieldName))
                    .orElse(null);
            // The lookup schema's entry is rebuilt with nullable set to true. It stays null when
            // the record, or its schema's entry for this name, is null.
            this.entry = Optional.ofNullable(inputRecord)
                    .map(Record::getSchema)
                    .map(s -> s.getEntry(fieldName))
                    .map(schemaEntry -> schemaEntry.toBuilder().withNullable(true).build())
                    .orElse(null);
        }

        public Entry addValue(final RecordBuilder targetRecord) {
            Entry buildEntry = buildEntry(targetRecord);

            targetRecord.withValue(buildEntry, value);

            return buildEntry;
        }

        private Entry buildEntry(final RecordBuilder targetRecord) {
            Optional<Entry> fieldByName = targetRecord.getFieldByName(this.fieldName);

            // When the builder has no field of this name, the lookup's own entry is used. On a
            // name clash, SchemaUtil is asked for a new STRING entry instead.
            if (!fieldByName.isPresent()) {
                return getOrBuildEntry(targetRecord);
            }

            return SchemaUtil.createNewEntry(targetRecord, this.fieldName, DataType.STRING);
        }

        private Entry getOrBuildEntry(final RecordBuilder targetRecord) {
            // Without a lookup entry, the field falls back to a nullable string entry.
            if (this.entry == null) {
                return targetRecord.entryBuilder()
                        .withName(this.fieldName)
                        .withType(Schema.Type.STRING)
                        .withNullable(true)
                        .build();
            } else {
                return this.entry;
            }
        }

    }
}
