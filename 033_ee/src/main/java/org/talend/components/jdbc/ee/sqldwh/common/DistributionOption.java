/*
 * Distribution choices offered when the component creates a table.
 */
package org.talend.components.jdbc.ee.sqldwh.common;

public enum DistributionOption {
    ROUND_ROBIN,
    REPLICATE,
    HASH,
}
