package org.talend.components.odata.runtime.input;

/**
 * RECORD: one record per entity, typed from the entity's properties. RAW: one record per page, its "body" the
 * response text.
 */
public enum ReturnType {
    RECORD,
    /**
     * RAW is checked before the key, so it applies to keyed inputs as well.
     */
    RAW
}
