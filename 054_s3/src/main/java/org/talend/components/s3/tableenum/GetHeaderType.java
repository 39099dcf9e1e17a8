package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetHeaderType enum specifies the header configuration for CSV files when reading or processing.
 * The values can be: NONE, USE, or IGNORE.
 */
@Documentation("Enum representing header types for CSV files.")
public enum GetHeaderType {
    /**
     * Each string value equals its constant name, so valueOf(getValue()) gives back the same
     * constant.
     */
    @Documentation("No header.")
    NONE("NONE"),
    @Documentation("Use header.")
    USE("USE"),
    @Documentation("Ignore header.")
    IGNORE("IGNORE");

    /**
     * Set once per constant and returned unchanged by getValue().
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetHeaderType(String value) {
        this.value = value;
    }

    /**
     * Getter method to retrieve the value of the enum.
     *
     * @return The string representation of the enum value.
     */
    public String getValue() {
        return value;
    }

}
