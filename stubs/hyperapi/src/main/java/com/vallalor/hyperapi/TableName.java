// Stand-in for the Hyper API's TableName: a table, qualified by its schema ("public" when none is given).
package com.vallalor.hyperapi;

import java.util.Objects;
import java.util.Optional;

public final class TableName {

    private final SchemaName schemaName;

    private final Name name;

    public TableName(final SchemaName schemaName, final String name) {
        this.schemaName = schemaName;
        this.name = new Name(name);
    }

    public TableName(final String schemaName, final String name) {
        this(new SchemaName(schemaName), name);
    }

    public Name getName() {
        return name;
    }

    public Optional<SchemaName> getSchemaName() {
        return Optional.ofNullable(schemaName);
    }

    /**
     * A missing schema counts as the default schema here, so an unqualified name equals its
     * default-schema form; the Hyper API's TableName compares the components as given.
     */
    String schema() {
        return schemaName == null ? Database.DEFAULT_SCHEMA : schemaName.getName().getUnescaped();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TableName && ((TableName) o).schema().equals(schema()) && ((TableName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema(), name);
    }

    @Override
    public String toString() {
        return (schemaName == null ? "" : schemaName + ".") + name;
    }
}
