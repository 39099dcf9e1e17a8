package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * Each constant carries a display string that differs in case and punctuation from its name, so
 * code needing that text should call getValue() rather than name().
 */
@Documentation("Enum representing canned access control list options for S3 objects.")
public enum BucketCreateCannedAccess {
    @Documentation("No access control.")
    NONE("None"),
    @Documentation("Private access control.")
    PRIVATE("Private"),
    @Documentation("Public read access control.")
    PUBLIC_READ("Public-Read"),
    @Documentation("Public read-write access control.")
    PUBLIC_READ_WRITE("Public-Read-Write"),
    @Documentation("Authenticated read access control.")
    AUTHENTICATED_READ("Authenticated-Read");

    /**
     * Set once per constant and never changed, so getValue() returns the same string for the
     * lifetime of the class.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    BucketCreateCannedAccess(String value) {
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
