// Stand-in for the component framework's Record: only the members the connectors call.
package org.talend.sdk.component.api.record;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

public interface Record {

    Schema getSchema();

    /** The value of a field, converted to the asked type where the types are compatible (numbers, dates). */
    <T> T get(Class<T> expectedType, String name);

    default <T> T get(final Class<T> expectedType, final Schema.Entry entry) {
        return get(expectedType, entry.getName());
    }

    default String getString(final String name) {
        return get(String.class, name);
    }

    default int getInt(final String name) {
        return get(Integer.class, name);
    }

    default long getLong(final String name) {
        return get(Long.class, name);
    }

    default double getDouble(final String name) {
        return get(Double.class, name);
    }

    default float getFloat(final String name) {
        return get(Float.class, name);
    }

    default boolean getBoolean(final String name) {
        return get(Boolean.class, name);
    }

    default byte[] getBytes(final String name) {
        return get(byte[].class, name);
    }

    default Record getRecord(final String name) {
        return get(Record.class, name);
    }

    default BigDecimal getDecimal(final String name) {
        return get(BigDecimal.class, name);
    }

    default ZonedDateTime getDateTime(final String name) {
        return get(ZonedDateTime.class, name);
    }

    default Instant getInstant(final String name) {
        return get(Instant.class, name);
    }

    @SuppressWarnings("unchecked")
    default <T> Collection<T> getArray(final Class<T> type, final String name) {
        return get(Collection.class, name);
    }

    default Optional<String> getOptionalString(final String name) {
        return Optional.ofNullable(get(String.class, name));
    }

    default OptionalInt getOptionalInt(final String name) {
        final Integer value = get(Integer.class, name);
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    default OptionalLong getOptionalLong(final String name) {
        final Long value = get(Long.class, name);
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    default OptionalDouble getOptionalDouble(final String name) {
        final Double value = get(Double.class, name);
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    default OptionalDouble getOptionalFloat(final String name) {
        final Float value = get(Float.class, name);
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    default Optional<Boolean> getOptionalBoolean(final String name) {
        return Optional.ofNullable(get(Boolean.class, name));
    }

    default Optional<byte[]> getOptionalBytes(final String name) {
        return Optional.ofNullable(get(byte[].class, name));
    }

    default Optional<Record> getOptionalRecord(final String name) {
        return Optional.ofNullable(get(Record.class, name));
    }

    default Optional<BigDecimal> getOptionalDecimal(final String name) {
        return Optional.ofNullable(get(BigDecimal.class, name));
    }

    default Optional<ZonedDateTime> getOptionalDateTime(final String name) {
        return Optional.ofNullable(get(ZonedDateTime.class, name));
    }

    default <T> Optional<Collection<T>> getOptionalArray(final Class<T> type, final String name) {
        return Optional.ofNullable(getArray(type, name));
    }

    /** A builder holding this record's schema and values. */
    Builder withNewSchema(Schema schema);

    interface Builder {

        Record build();

        Object getValue(String name);

        List<Schema.Entry> getCurrentEntries();

        default List<String> getCurrentFieldOrder() {
            return getCurrentEntries().stream().map(Schema.Entry::getName).collect(java.util.stream.Collectors.toList());
        }

        Builder removeEntry(Schema.Entry entry);

        Builder updateEntryByName(String name, Schema.Entry entry);

        /** Replaces the entry of that name and converts its value with the function. */
        default Builder updateEntryByName(final String name, final Schema.Entry entry,
                final java.util.function.Function<Object, Object> valueCastFunction) {
            final Object value = getValue(name);
            updateEntryByName(name, entry);
            return with(entry, valueCastFunction.apply(value));
        }

        /** The current entry of that name, or null. */
        default Schema.Entry getEntry(final String name) {
            return getCurrentEntries().stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
        }

        Builder with(Schema.Entry entry, Object value);

        default Builder withString(final String name, final String value) {
            return with(Schema.Type.STRING, name, value);
        }

        default Builder withString(final Schema.Entry entry, final String value) {
            return with(entry, value);
        }

        default Builder withBytes(final String name, final byte[] value) {
            return with(Schema.Type.BYTES, name, value);
        }

        default Builder withBytes(final Schema.Entry entry, final byte[] value) {
            return with(entry, value);
        }

        default Builder withDateTime(final String name, final java.util.Date value) {
            return with(Schema.Type.DATETIME, name, value);
        }

        default Builder withDateTime(final Schema.Entry entry, final java.util.Date value) {
            return with(entry, value);
        }

        default Builder withDateTime(final String name, final ZonedDateTime value) {
            return with(Schema.Type.DATETIME, name, value);
        }

        default Builder withDateTime(final Schema.Entry entry, final ZonedDateTime value) {
            return with(entry, value);
        }

        default Builder withInstant(final String name, final Instant value) {
            return with(Schema.Type.DATETIME, name, value);
        }

        default Builder withTimestamp(final String name, final long value) {
            return with(Schema.Type.DATETIME, name, value);
        }

        default Builder withTimestamp(final Schema.Entry entry, final long value) {
            return with(entry, value);
        }

        default Builder withDecimal(final String name, final BigDecimal value) {
            return with(Schema.Type.DECIMAL, name, value);
        }

        default Builder withDecimal(final Schema.Entry entry, final BigDecimal value) {
            return with(entry, value);
        }

        default Builder withInt(final String name, final int value) {
            return with(Schema.Type.INT, name, value);
        }

        default Builder withInt(final Schema.Entry entry, final int value) {
            return with(entry, value);
        }

        default Builder withLong(final String name, final long value) {
            return with(Schema.Type.LONG, name, value);
        }

        default Builder withLong(final Schema.Entry entry, final long value) {
            return with(entry, value);
        }

        default Builder withFloat(final String name, final float value) {
            return with(Schema.Type.FLOAT, name, value);
        }

        default Builder withFloat(final Schema.Entry entry, final float value) {
            return with(entry, value);
        }

        default Builder withDouble(final String name, final double value) {
            return with(Schema.Type.DOUBLE, name, value);
        }

        default Builder withDouble(final Schema.Entry entry, final double value) {
            return with(entry, value);
        }

        default Builder withBoolean(final String name, final boolean value) {
            return with(Schema.Type.BOOLEAN, name, value);
        }

        default Builder withBoolean(final Schema.Entry entry, final boolean value) {
            return with(entry, value);
        }

        default Builder withRecord(final String name, final Record value) {
            return withRecord(newEntry(Schema.Type.RECORD, name).withElementSchema(value == null ? null : value.getSchema()).build(),
                    value);
        }

        default Builder withRecord(final Schema.Entry entry, final Record value) {
            return with(entry, value);
        }

        default <T> Builder withArray(final Schema.Entry entry, final Collection<T> values) {
            return with(entry, values);
        }

        /** Sets a value by name: the entry of the builder's schema, or a new nullable entry of the given type. */
        Builder with(Schema.Type type, String name, Object value);

        /** An entry builder, for the builder's own defaults. */
        Schema.Entry.Builder newEntry(Schema.Type type, String name);
    }
}
