// Stand-in for the Hyper API's ResultSchema: the columns of a query result.
package com.vallalor.hyperapi;

import java.util.Collections;
import java.util.List;

public final class ResultSchema {

    private final List<Column> columns;

    ResultSchema(final List<Column> columns) {
        this.columns = Collections.unmodifiableList(columns);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(final int position) {
        return columns.get(position);
    }

    public static final class Column {

        private final Name name;

        private final SqlType type;

        Column(final Name name, final SqlType type) {
            this.name = name;
            this.type = type;
        }

        public Name getName() {
            return name;
        }

        public SqlType getType() {
            return type;
        }

        public TypeTag getTypeTag() {
            return type.getTag();
        }
    }
}
