package org.talend.components.snowflake.ee;

/** Where the staged files of a bulk load are kept. */
public enum Storage {
    /**
     * S3 is the default storage set in StorageProperties.setupProperties.
     */
    S3,
    AZURE,
    INTERNAL
}
