package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The strings returned by getValue() match the constant names exactly, so name() and getValue()
 * give the same result here.
 */
@Documentation("Enum representing compressed types for S3 objects.")
public enum GetCompressedType {
    @Documentation("GZIP compression.")
    GZIP("GZIP"),
    @Documentation("BZIP2 compression.")
    BZIP2("BZIP2"),
    @Documentation("No compression.")
    NONE("NONE");

    /**
     * Holds the uppercase label passed in the constructor.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetCompressedType(String value) {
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
