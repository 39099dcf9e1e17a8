/*
 * Choices stored in nonEmptyStorageFolderAction; ADD is the default, and CANCEL replaces the old
 * stop flag.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulk;

public enum NonEmptyStorageFolderAction {

    ADD, CANCEL, REPLACE
}
