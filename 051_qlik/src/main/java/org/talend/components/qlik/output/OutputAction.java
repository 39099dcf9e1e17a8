package org.talend.components.qlik.output;

/**
 * What the output does with the data file.
 */
public enum OutputAction {
    /**
     * Enum options are stored by constant name, so renaming a constant breaks saved
     * configurations.
     */
    CREATE,
    OVERWRITE,
    DELETE
}
