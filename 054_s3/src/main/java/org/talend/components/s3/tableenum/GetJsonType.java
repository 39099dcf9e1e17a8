package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetJsonType enum specifies the JSON format.
 * The values can be either DOCUMENT or LINES.
 */
@Documentation("Enum representing JSON types for S3 objects.")
public enum GetJsonType {
    /**
     * Only two JSON layouts are defined, and each string value equals its constant name.
     */
    @Documentation("Document JSON type.")
    DOCUMENT("DOCUMENT"),
    @Documentation("Lines JSON type.")
    LINES("LINES");

    /**
     * Holds the uppercase label passed in the constructor; getValue() returns it unchanged.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetJsonType(String value) {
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
