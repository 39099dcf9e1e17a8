// Stand-in for the Hyper API's Name: an SQL identifier; toString gives it quoted, inner quotes doubled.
package com.vallalor.hyperapi;

import java.util.Objects;

public final class Name {

    private final String unescaped;

    public Name(final String unescaped) {
        this.unescaped = Objects.requireNonNull(unescaped, "name");
    }

    public String getUnescaped() {
        return unescaped;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Name && ((Name) o).unescaped.equals(unescaped);
    }

    @Override
    public int hashCode() {
        return unescaped.hashCode();
    }

    @Override
    public String toString() {
        return '"' + unescaped.replace("\"", "\"\"") + '"';
    }
}
