/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.schema.impl;

/** How an array's item schema is found from values: the first item only, or all items (record fields merged). */
public enum MqlSchemaBuilderMode {
    FIRST_ITEM,
    FULL
}
