// Stand-in for the component framework's record implementation: values keyed by entry name, typed getters that
// convert between number and date types, and a builder that works with or without a schema.
package org.talend.sdk.component.runtime.record;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public final class RecordImpl implements Record {

    private final Schema schema;

    private final Map<String, Object> values;

    RecordImpl(final Schema schema, final Map<String, Object> values) {
        this.schema = schema;
        this.values = values;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    @Override
    public <T> T get(final Class<T> expectedType, final String name) {
        return convert(expectedType, values.get(name));
    }

    @Override
    public Record.Builder withNewSchema(final Schema newSchema) {
        final BuilderImpl builder = new BuilderImpl(newSchema);
        newSchema.getAllEntries().filter(e -> values.containsKey(e.getName()))
                .forEach(e -> builder.with(e, values.get(e.getName())));
        return builder;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof RecordImpl && schema.equals(((RecordImpl) o).schema) && values.equals(((RecordImpl) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, values);
    }

    @Override
    public String toString() {
        return "Record" + values;
    }

    /** Converts a stored value to the asked type: numbers between number types, date-times between their forms. */
    @SuppressWarnings("unchecked")
    static <T> T convert(final Class<T> type, final Object value) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        final Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Number) {
            final Number n = (Number) value;
            if (boxed == Integer.class) {
                return (T) Integer.valueOf(n.intValue());
            }
            if (boxed == Long.class) {
                return (T) Long.valueOf(n.longValue());
            }
            if (boxed == Double.class) {
                return (T) Double.valueOf(n.doubleValue());
            }
            if (boxed == Float.class) {
                return (T) Float.valueOf(n.floatValue());
            }
            if (boxed == Short.class) {
                return (T) Short.valueOf(n.shortValue());
            }
            if (boxed == Byte.class) {
                return (T) Byte.valueOf(n.byteValue());
            }
            if (boxed == BigDecimal.class) {
                return (T) new BigDecimal(n.toString());
            }
        }
        if (value instanceof ZonedDateTime) {
            final ZonedDateTime dt = (ZonedDateTime) value;
            if (boxed == Long.class) {
                return (T) Long.valueOf(dt.toInstant().toEpochMilli());
            }
            if (boxed == Instant.class) {
                return (T) dt.toInstant();
            }
            if (boxed == Date.class) {
                return (T) Date.from(dt.toInstant());
            }
        }
        if (boxed == String.class) {
            return (T) String.valueOf(value);
        }
        throw new IllegalArgumentException(value.getClass().getName() + " can't be read as " + type.getName());
    }

    private static Class<?> box(final Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /** Stores date-times as ZonedDateTime (UTC for instants, dates and epoch milliseconds). */
    private static Object normalize(final Schema.Entry entry, final Object value) {
        if (value == null || entry.getType() != Schema.Type.DATETIME) {
            return value;
        }
        if (value instanceof Date) {
            return ZonedDateTime.ofInstant(((Date) value).toInstant(), ZoneOffset.UTC);
        }
        if (value instanceof Instant) {
            return ZonedDateTime.ofInstant((Instant) value, ZoneOffset.UTC);
        }
        if (value instanceof Long) {
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli((Long) value), ZoneOffset.UTC);
        }
        return value;
    }

    public static final class BuilderImpl implements Record.Builder {

        private final Schema schema;

        private final List<Schema.Entry> entries = new ArrayList<>();

        private final Map<String, Object> values = new LinkedHashMap<>();

        public BuilderImpl() {
            this(null);
        }

        public BuilderImpl(final Schema schema) {
            this.schema = schema;
            if (schema != null) {
                schema.getAllEntries().forEach(entries::add);
            }
        }

        @Override
        public Record build() {
            for (final Schema.Entry entry : entries) {
                if (!values.containsKey(entry.getName()) && entry.getDefaultValue() != null) {
                    values.put(entry.getName(), entry.getDefaultValue());
                }
                if (values.get(entry.getName()) == null && !entry.isNullable() && schema != null) {
                    throw new IllegalArgumentException("Entry '" + entry.getName() + "' is not nullable but has no value");
                }
            }
            final SchemaImpl.BuilderImpl schemaBuilder = new SchemaImpl.BuilderImpl(Schema.Type.RECORD);
            if (schema != null) {
                schemaBuilder.withProps(schema.getProps());
            }
            entries.forEach(schemaBuilder::withEntry);
            return new RecordImpl(schemaBuilder.build(), new LinkedHashMap<>(values));
        }

        @Override
        public Object getValue(final String name) {
            return values.get(name);
        }

        @Override
        public List<Schema.Entry> getCurrentEntries() {
            return new ArrayList<>(entries);
        }

        @Override
        public Record.Builder removeEntry(final Schema.Entry entry) {
            entries.removeIf(e -> e.getName().equals(entry.getName()));
            values.remove(entry.getName());
            return this;
        }

        @Override
        public Record.Builder updateEntryByName(final String name, final Schema.Entry entry) {
            final Object value = values.remove(name);
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getName().equals(name)) {
                    entries.set(i, entry);
                    if (value != null) {
                        values.put(entry.getName(), normalize(entry, value));
                    }
                    return this;
                }
            }
            throw new IllegalArgumentException("No entry '" + name + "' in the builder");
        }

        /**
         * Stores any value under the entry without checking it against the entry's type, unlike
         * the framework's builder, which throws when the value does not fit that type.
         */
        @Override
        public Record.Builder with(final Schema.Entry entry, final Object value) {
            boolean known = false;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getName().equals(entry.getName())) {
                    entries.set(i, entry);
                    known = true;
                }
            }
            if (!known) {
                entries.add(entry);
            }
            values.put(entry.getName(), normalize(entry, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value));
            return this;
        }

        @Override
        public Record.Builder with(final Schema.Type type, final String name, final Object value) {
            final Schema.Entry existing = entries.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
            return with(existing != null ? existing : newEntry(type, name).build(), value);
        }

        @Override
        public Schema.Entry.Builder newEntry(final Schema.Type type, final String name) {
            return new SchemaImpl.EntryBuilderImpl().withName(name).withType(type).withNullable(true);
        }
    }
}
