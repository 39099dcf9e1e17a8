// Stand-in for the Hyper API's TableDefinition: a table name and its columns.
package com.vallalor.hyperapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class TableDefinition {

    private final TableName tableName;

    private final List<Column> columns;

    public TableDefinition(final TableName tableName, final List<Column> columns) {
        this.tableName = tableName;
        // The column list is frozen when the definition is built; the Hyper API's TableDefinition
        // can still gain columns afterwards through addColumn.
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    public TableName getTableName() {
        return tableName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Optional<Column> getColumnByName(final String name) {
        return columns.stream().filter(c -> c.getName().getUnescaped().equals(name)).findFirst();
    }

    int position(final String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().getUnescaped().equals(name)) {
                return i;
            }
        }
        throw new HyperException("column " + new Name(name) + " does not exist in " + tableName);
    }

    public static final class Column {

        private final Name name;

        private final SqlType type;

        private final Nullability nullability;

        public Column(final String name, final SqlType type, final Nullability nullability) {
            this.name = new Name(name);
            this.type = type;
            this.nullability = nullability;
        }

        public Name getName() {
            return name;
        }

        public SqlType getType() {
            return type;
        }

        public Nullability getNullability() {
            return nullability;
        }
    }
}
