package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetOutputType enum specifies the file format for output,
 * such as CSV or JSON.
 */
@Documentation("Enum representing output types for S3 objects.")
public enum GetOutputType {
    /**
     * Only CSV and JSON are defined, which is narrower than GetFileType: it has no Parquet entry.
     */
    @Documentation("CSV output type.")
    CSV("CSV"),
    @Documentation("JSON output type.")
    JSON("JSON");

    /**
     * Holds the string returned by getValue(), equal to the constant name.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetOutputType(String value) {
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
