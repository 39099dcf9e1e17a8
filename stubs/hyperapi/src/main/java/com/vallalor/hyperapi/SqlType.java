// Stand-in for the Hyper API's SqlType: a column type (its tag).
package com.vallalor.hyperapi;

import java.util.Objects;

public final class SqlType {

    private final TypeTag tag;

    SqlType(final TypeTag tag) {
        this.tag = Objects.requireNonNull(tag);
    }

    public static SqlType text() {
        return new SqlType(TypeTag.TEXT);
    }

    public static SqlType bytes() {
        return new SqlType(TypeTag.BYTES);
    }

    public static SqlType integer() {
        return new SqlType(TypeTag.INT);
    }

    public static SqlType bigInt() {
        return new SqlType(TypeTag.BIG_INT);
    }

    public static SqlType bool() {
        return new SqlType(TypeTag.BOOL);
    }

    public static SqlType timestampTz() {
        return new SqlType(TypeTag.TIMESTAMP_TZ);
    }

    public static SqlType doublePrecision() {
        return new SqlType(TypeTag.DOUBLE);
    }

    public static SqlType json() {
        return new SqlType(TypeTag.JSON);
    }

    public TypeTag getTag() {
        return tag;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality compares tags only; the Hyper API's SqlType also carries modifiers, such as
        // numeric precision and scale or varchar length, and compares them too.
        return o instanceof SqlType && ((SqlType) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.name();
    }
}
