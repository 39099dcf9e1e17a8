/*
 * Table layout choices offered when the component creates a table.
 */
package org.talend.components.jdbc.ee.sqldwh.common;

public enum TableOption {
    CLUSTERED_COLUMNSTORE_INDEX,
    HEAP,
    CLUSTERED_INDEX,
}
