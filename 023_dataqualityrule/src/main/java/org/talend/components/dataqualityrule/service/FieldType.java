/*
 * Maps record schema types to a small set of field categories, each carrying a lowercase label:
 * numeric types become NUMBER, strings and bytes TEXT, and date-times DATE.
 */
package org.talend.components.dataqualityrule.service;

import org.talend.sdk.component.api.record.Schema;

public enum FieldType {
    NUMBER("number"),
    TEXT("text"),
    GENERIC("generic"),
    BOOLEAN("boolean"),
    DATE("date");

    public final String label;

    FieldType(final String label) {
        this.label = label;
    }

    public static FieldType findFieldType(final Schema.Type type) {
        switch (type) {
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
            return NUMBER;
        case STRING:
        case BYTES:
            return TEXT;
        case BOOLEAN:
            return BOOLEAN;
        case DATETIME:
            return DATE;
        // Every other schema type maps to GENERIC; a null type throws NullPointerException from
        // the switch.
        default:
            return GENERIC;
        }
    }
}
