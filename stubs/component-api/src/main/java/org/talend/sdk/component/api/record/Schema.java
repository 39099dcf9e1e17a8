// Stand-in for the component framework's Schema: only the members the connectors call.
package org.talend.sdk.component.api.record;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Schema {

    Type getType();

    Schema getElementSchema();

    /** The data entries (metadata entries left out). */
    List<Entry> getEntries();

    /** The metadata entries. */
    List<Entry> getMetadata();

    Map<String, String> getProps();

    default String getProp(final String name) {
        return getProps().get(name);
    }

    default Stream<Entry> getAllEntries() {
        return Stream.concat(getEntries().stream(), getMetadata().stream());
    }

    default Entry getEntry(final String name) {
        return getAllEntries().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
    }

    default Map<String, Entry> getEntryMap() {
        return getAllEntries().collect(Collectors.toMap(Entry::getName, e -> e, (a, b) -> a, java.util.LinkedHashMap::new));
    }

    Builder toBuilder();

    enum Type {
        RECORD,
        ARRAY,
        STRING,
        BYTES,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        DATETIME,
        DECIMAL
    }

    interface Entry {

        String getName();

        String getRawName();

        default String getOriginalFieldName() {
            return getRawName() != null ? getRawName() : getName();
        }

        Type getType();

        boolean isNullable();

        boolean isMetadata();

        <T> T getDefaultValue();

        Schema getElementSchema();

        String getComment();

        /** Mutable: a prop put here stays on the entry. */
        Map<String, String> getProps();

        default String getProp(final String name) {
            return getProps().get(name);
        }

        default String getLogicalType() {
            return getProp(SchemaProperty.LOGICAL_TYPE);
        }

        Builder toBuilder();

        interface Builder {

            Builder withName(String name);

            Builder withRawName(String rawName);

            Builder withType(Type type);

            Builder withNullable(boolean nullable);

            Builder withMetadata(boolean metadata);

            <T> Builder withDefaultValue(T value);

            Builder withElementSchema(Schema schema);

            Builder withComment(String comment);

            Builder withProp(String key, String value);

            Builder withProps(Map<String, String> props);

            default Builder withLogicalType(final SchemaProperty.LogicalType logicalType) {
                return withProp(SchemaProperty.LOGICAL_TYPE, logicalType.key());
            }

            Entry build();
        }
    }

    interface Builder {

        Builder withType(Type type);

        Builder withElementSchema(Schema schema);

        Builder withEntry(Entry entry);

        Builder remove(String name);

        Builder remove(Entry entry);

        Builder withProp(String key, String value);

        Builder withProps(Map<String, String> props);

        Schema build();
    }

    /** An order of entries by name (names it does not list come last); a comparator of entries. */
    final class EntriesOrder implements java.util.Comparator<Entry> {

        private final List<String> fieldsOrder;

        private EntriesOrder(final List<String> fieldsOrder) {
            this.fieldsOrder = new java.util.ArrayList<>(fieldsOrder);
        }

        public static EntriesOrder of(final List<String> fieldsOrder) {
            return new EntriesOrder(fieldsOrder);
        }

        public List<String> getFieldsOrder() {
            return java.util.Collections.unmodifiableList(fieldsOrder);
        }

        /** Places {@code name} right after {@code pivot}. */
        public EntriesOrder moveAfter(final String pivot, final String name) {
            if (!fieldsOrder.contains(pivot)) {
                throw new IllegalArgumentException("No field '" + pivot + "' in the order");
            }
            fieldsOrder.remove(name);
            fieldsOrder.add(fieldsOrder.indexOf(pivot) + 1, name);
            return this;
        }

        @Override
        public int compare(final Entry e1, final Entry e2) {
            return Integer.compare(index(e1.getName()), index(e2.getName()));
        }

        private int index(final String name) {
            final int index = fieldsOrder.indexOf(name);
            return index < 0 ? Integer.MAX_VALUE : index;
        }
    }
}
