/*
 * Selects which write the OData output performs for each record.
 */
package org.talend.components.odata.runtime.output;

public enum OutputAction {
    INSERT,
    UPDATE,
    DELETE
}
