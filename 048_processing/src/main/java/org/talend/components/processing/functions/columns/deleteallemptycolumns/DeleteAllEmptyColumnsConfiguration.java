/*
 * Holds the settings of the delete-all-empty-columns function as one required policy, noneChars,
 * that decides whether columns holding only non-printing characters are removed; a new instance
 * starts at DELETE. Lombok generates accessors and toString, and equality that also compares the
 * FunctionConfiguration state. The grid layout puts fieldsToProcess on the first row and noneChars
 * below it.
 */
package org.talend.components.processing.functions.columns.deleteallemptycolumns;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The DeleteAllEmptyColumnsConfiguration provides the configuration for the {@link DeleteAllEmptyColumns} function.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Delete all empty columns function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("noneChars") })
public class DeleteAllEmptyColumnsConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -7580270282297396472L;

    /**
     * Policy of the non-printing characters, delete or keep.
     */
    @Option
    @Required
    @Documentation(value = "Delete columns containing only non-printing characters.", tooltip = true)
    private NoneChars noneChars = NoneChars.DELETE;

    // Values of the noneChars option; a new configuration deletes such columns unless set to KEEP.
    public enum NoneChars {
        DELETE,
        KEEP
    }

}
