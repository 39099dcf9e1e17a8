package org.talend.components.processing.functions.configuration;

/**
 * How a cell is compared with a configured value.
 */
public enum PatternOperatorMode {
    EQUALS,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH,
    /**
     * A match anywhere in the cell, not of the whole cell.
     */
    REGEX
}
