package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetFileType enum specifies the different file formats that can be used or generated,
 * such as CSV, JSON, or APACHE_PARQUET.
 */
@Documentation("Enum representing file types for S3 objects.")
public enum GetFileType {
    /**
     * APACHE_PARQUET keeps its underscore in the string value, so the value matches the constant
     * name exactly and can be round-tripped with valueOf().
     */
    @Documentation("CSV file type.")
    CSV("CSV"),
    @Documentation("JSON file type.")
    JSON("JSON"),
    @Documentation("Apache Parquet file type.")
    APACHE_PARQUET("APACHE_PARQUET");

    /**
     * Holds the string that getValue() returns, equal to the constant name for every constant
     * here.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetFileType(String value) {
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
