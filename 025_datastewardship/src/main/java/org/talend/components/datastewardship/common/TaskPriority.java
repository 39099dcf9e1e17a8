package org.talend.components.datastewardship.common;

/**
 * The priorities of a task: the value the server stores and the label shown.
 */
public enum TaskPriority {
    /**
     * The value is the digit string the server stores, "0" for VERY_LOW through "4" for VERY_HIGH.
     * It is not read from the ordinal.
     */
    VERY_LOW("0", "Very Low"),
    LOW("1", "Low"),
    MEDIUM("2", "Medium"),
    HIGH("3", "High"),
    VERY_HIGH("4", "Very High");

    private final String value;

    private final String label;

    TaskPriority(final String value, final String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
