package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The PutCannedAccess enum specifies the predefined access policies for S3 objects or buckets.
 * These access control options include various permission levels like private, public-read, and more.
 */
@Documentation("Enum representing canned access control list options for S3 objects.")
public enum PutCannedAccess {
    /**
     * This enum contains the five BucketCreateCannedAccess entries, with the same string values,
     * and then adds three more object-level options.
     */
    @Documentation("No access control.")
    NONE("None"),
    @Documentation("Private access control.")
    PRIVATE("Private"),
    @Documentation("Public read access control.")
    PUBLIC_READ("Public-Read"),
    @Documentation("Public read-write access control.")
    PUBLIC_READ_WRITE("Public-Read-Write"),
    @Documentation("Authenticated read access control.")
    AUTHENTICATED_READ("Authenticated-Read"),
    /**
     * The hyphenated title-case strings differ from the constant names, so text conversion must go
     * through getValue().
     */
    @Documentation("AWS exec read access control.")
    AWS_EXEC_READ("Aws-Exec-Read"),
    @Documentation("Bucket owner read access control.")
    BUCKET_OWNER_READ("Bucket-Owner-Read"),
    @Documentation("Bucket owner full control access.")
    BUCKET_OWNER_FULL_CONTROL("Bucket-Owner-Full-Control");

    /**
     * Set once per constant, so getValue() always returns the hyphenated label from that
     * constant's declaration.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    PutCannedAccess(String value) {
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
