package org.talend.components.semanticmatch.common;

/**
 * Comparison a metadata filter row applies between the metadata key and its value.
 */
public enum FilterAction {
    /**
     * EQUAL is the action a new filter row starts with.
     */
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IN,
    NOT_IN
}
