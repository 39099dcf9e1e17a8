/*
 * Storage kinds; the chosen value decides which connection fields are active.
 */
package org.talend.components.jdbc.ee.sqldwh.common;

public enum Storage {
    StorageV2, BLOB
}
