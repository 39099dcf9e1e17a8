// Stand-in for the Hyper API's Result: a cursor over the rows a query selected; getters by column position.
package com.vallalor.hyperapi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;

public final class Result implements AutoCloseable {

    private final ResultSchema schema;

    private final List<Object[]> rows;

    private int current = -1;

    private boolean open = true;

    Result(final ResultSchema schema, final List<Object[]> rows) {
        this.schema = schema;
        this.rows = rows;
    }

    public ResultSchema getSchema() {
        return schema;
    }

    public boolean nextRow() {
        if (!open) {
            throw new HyperException("The result is closed");
        }
        if (current < rows.size()) {
            current++;
        }
        return current < rows.size();
    }

    public boolean isNull(final int position) {
        return value(position) == null;
    }

    public int getInt(final int position) {
        return ((Number) notNull(position, Number.class)).intValue();
    }

    public long getLong(final int position) {
        return ((Number) notNull(position, Number.class)).longValue();
    }

    public double getDouble(final int position) {
        return ((Number) notNull(position, Number.class)).doubleValue();
    }

    public boolean getBool(final int position) {
        return (Boolean) notNull(position, Boolean.class);
    }

    public String getString(final int position) {
        final Object value = value(position);
        return value == null ? null : (String) typed(position, value, String.class);
    }

    public byte[] getByteArray(final int position) {
        final Object value = value(position);
        return value == null ? null : ((byte[]) typed(position, value, byte[].class)).clone();
    }

    public BigDecimal getBigDecimal(final int position) {
        final Object value = value(position);
        return value == null ? null : (BigDecimal) typed(position, value, BigDecimal.class);
    }

    public LocalDate getLocalDate(final int position) {
        final Object value = value(position);
        return value == null ? null : (LocalDate) typed(position, value, LocalDate.class);
    }

    public LocalTime getLocalTime(final int position) {
        final Object value = value(position);
        return value == null ? null : (LocalTime) typed(position, value, LocalTime.class);
    }

    public LocalDateTime getLocalDateTime(final int position) {
        final Object value = value(position);
        return value == null ? null : (LocalDateTime) typed(position, value, LocalDateTime.class);
    }

    public ZonedDateTime getZonedDateTime(final int position) {
        final Object value = value(position);
        if (value == null) {
            return null;
        }
        if (schema.getColumn(position).getTypeTag() != TypeTag.TIMESTAMP_TZ) {
            throw wrongType(position, ZonedDateTime.class);
        }
        return Database.zoned(value);
    }

    @Override
    public void close() {
        open = false;
    }

    private Object value(final int position) {
        if (!open || current < 0 || current >= rows.size()) {
            throw new HyperException("The result has no current row");
        }
        if (position < 0 || position >= schema.getColumns().size()) {
            throw new HyperException("No column at position " + position);
        }
        return rows.get(current)[position];
    }

    private Object notNull(final int position, final Class<?> type) {
        final Object value = value(position);
        if (value == null) {
            throw new HyperException("The value of column " + schema.getColumn(position).getName() + " is NULL");
        }
        return typed(position, value, type);
    }

    private Object typed(final int position, final Object value, final Class<?> type) {
        if (!type.isInstance(value)) {
            throw wrongType(position, type);
        }
        return value;
    }

    private HyperException wrongType(final int position, final Class<?> type) {
        return new HyperException("The column " + schema.getColumn(position).getName() + " of type "
                + schema.getColumn(position).getType() + " can't be read as " + type.getSimpleName());
    }
}
