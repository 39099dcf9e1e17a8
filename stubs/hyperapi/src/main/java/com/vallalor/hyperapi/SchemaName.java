// Stand-in for the Hyper API's SchemaName.
package com.vallalor.hyperapi;

/**
 * This stub holds no database part; the Hyper API's SchemaName can also be qualified by a database
 * name.
 */
public final class SchemaName {

    private final Name name;

    public SchemaName(final String name) {
        this.name = new Name(name);
    }

    public Name getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SchemaName && ((SchemaName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
