// Stand-in for the Hyper API's Inserter: rows are built value by value in column order, checked against the
// column types and nullability, and added to the table (and written to the file) by execute().
package com.vallalor.hyperapi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Inserter implements AutoCloseable {

    private final Connection connection;

    private final TableDefinition tableDefinition;

    private final List<Object[]> rows = new ArrayList<>();

    private Object[] row;

    private int position;

    private boolean open = true;

    public Inserter(final Connection connection, final TableDefinition tableDefinition) {
        this.connection = connection;
        this.tableDefinition = tableDefinition;
        final TableDefinition stored = connection.getCatalog().getTableDefinition(tableDefinition.getTableName());
        for (final TableDefinition.Column column : tableDefinition.getColumns()) {
            final int index = stored.position(column.getName().getUnescaped());
            if (!stored.getColumns().get(index).getType().equals(column.getType())) {
                throw new HyperException("column " + column.getName() + " is not of type " + column.getType());
            }
        }
        newRow();
    }

    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }

    public Inserter add(final short value) {
        return set(value, EnumSet.of(TypeTag.SMALL_INT));
    }

    public Inserter add(final int value) {
        return set(value, EnumSet.of(TypeTag.INT, TypeTag.OID));
    }

    public Inserter add(final long value) {
        return set(value, EnumSet.of(TypeTag.BIG_INT));
    }

    public Inserter add(final double value) {
        return set(value, EnumSet.of(TypeTag.DOUBLE));
    }

    public Inserter add(final boolean value) {
        return set(value, EnumSet.of(TypeTag.BOOL));
    }

    public Inserter add(final String value) {
        return set(value, EnumSet.of(TypeTag.TEXT, TypeTag.VARCHAR, TypeTag.CHAR, TypeTag.JSON));
    }

    public Inserter add(final byte[] value) {
        return set(value == null ? null : value.clone(), EnumSet.of(TypeTag.BYTES, TypeTag.GEOGRAPHY));
    }

    public Inserter add(final BigDecimal value) {
        return set(value, EnumSet.of(TypeTag.NUMERIC));
    }

    public Inserter add(final LocalDate value) {
        return set(value, EnumSet.of(TypeTag.DATE));
    }

    public Inserter add(final LocalTime value) {
        return set(value, EnumSet.of(TypeTag.TIME));
    }

    public Inserter add(final LocalDateTime value) {
        return set(value, EnumSet.of(TypeTag.TIMESTAMP));
    }

    public Inserter add(final ZonedDateTime value) {
        return set(value == null ? null : value.toInstant(), EnumSet.of(TypeTag.TIMESTAMP_TZ));
    }

    public Inserter addNull() {
        final TableDefinition.Column column = column();
        if (column.getNullability() == Nullability.NOT_NULLABLE) {
            throw new HyperException("NULL value in the not nullable column " + column.getName());
        }
        row[position++] = null;
        return this;
    }

    public Inserter endRow() {
        if (position != row.length) {
            throw new HyperException("The row has " + position + " values, the table " + row.length + " columns");
        }
        rows.add(row);
        newRow();
        return this;
    }

    public void execute() {
        if (!open) {
            throw new HyperException("The inserter is closed");
        }
        if (position != 0) {
            throw new HyperException("The last row is not ended");
        }
        final Database.Table table = connection.database().table(tableDefinition.getTableName());
        final List<TableDefinition.Column> stored = table.definition.getColumns();
        for (final Object[] values : rows) {
            final Object[] full = new Object[stored.size()];
            for (int i = 0; i < values.length; i++) {
                full[table.definition.position(tableDefinition.getColumns().get(i).getName().getUnescaped())] = values[i];
            }
            for (int i = 0; i < full.length; i++) {
                if (full[i] == null && stored.get(i).getNullability() == Nullability.NOT_NULLABLE) {
                    throw new HyperException("NULL value in the not nullable column " + stored.get(i).getName());
                }
            }
            table.rows.add(full);
        }
        connection.save();
        open = false;
    }

    @Override
    public void close() {
        open = false;
    }

    private Inserter set(final Object value, final Set<TypeTag> accepted) {
        if (value == null) {
            return addNull();
        }
        final TableDefinition.Column column = column();
        if (!accepted.contains(column.getType().getTag())) {
            throw new HyperException("A " + value.getClass().getSimpleName() + " value can't go into the column "
                    + column.getName() + " of type " + column.getType());
        }
        row[position++] = value;
        return this;
    }

    private TableDefinition.Column column() {
        if (!open) {
            throw new HyperException("The inserter is closed");
        }
        if (position >= row.length) {
            throw new HyperException("The row has more values than the table " + tableDefinition.getTableName() + " has columns");
        }
        return tableDefinition.getColumns().get(position);
    }

    private void newRow() {
        row = new Object[tableDefinition.getColumns().size()];
        position = 0;
    }
}
