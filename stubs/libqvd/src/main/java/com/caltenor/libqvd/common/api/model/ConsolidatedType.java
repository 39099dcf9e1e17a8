// Stand-in for the QVD library's ConsolidatedType: the one Java type that the values of a QVD field share.
package com.caltenor.libqvd.common.api.model;

import java.util.List;

public final class ConsolidatedType {

    public enum JavaType {
        INTEGER,
        DOUBLE,
        STRING,
        DATE,
        TIMESTAMP
    }

    private final JavaType type;

    public ConsolidatedType(final JavaType type) {
        this.type = type;
    }

    public JavaType getType() {
        return type;
    }

    /** From the field's tags and number format type, as the QVD header states them. */
    static ConsolidatedType of(final List<String> tags, final String numberFormat) {
        if (tags.contains("$date") || "DATE".equals(numberFormat)) {
            return new ConsolidatedType(JavaType.DATE);
        }
        if (tags.contains("$timestamp") || "TIMESTAMP".equals(numberFormat)) {
            return new ConsolidatedType(JavaType.TIMESTAMP);
        }
        if (tags.contains("$text")) {
            return new ConsolidatedType(JavaType.STRING);
        }
        if (tags.contains("$integer")) {
            return new ConsolidatedType(JavaType.INTEGER);
        }
        return new ConsolidatedType(tags.contains("$numeric") ? JavaType.DOUBLE : JavaType.STRING);
    }
}
