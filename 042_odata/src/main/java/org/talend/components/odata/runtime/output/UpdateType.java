package org.talend.components.odata.runtime.output;

/**
 * PATCH changes the properties sent; REPLACE (HTTP PUT) replaces the whole entity.
 */
public enum UpdateType {
    /**
     * PATCH is the default update type of the output.
     */
    PATCH,
    REPLACE
}
