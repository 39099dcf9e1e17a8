package org.talend.components.snowflake.ee.tsnowflakebulkexec;

/** How Snowflake reads the S3 staged files: with the S3 keys (or the role's temporary keys) or a storage integration. */
public enum SnowflakeAccessToStorage {
    CREDENTIALS,
    /**
     * Access is granted through a storage integration instead of keys.
     */
    STORAGE_INTEGRATION
}
