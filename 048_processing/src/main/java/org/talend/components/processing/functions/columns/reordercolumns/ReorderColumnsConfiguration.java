/*
 * Configuration of the reorder-columns function, adding one required option, selectedField, that
 * names the field the move targets. The grid layout shows fieldsToProcess on the first row and
 * selectedField below it, while Lombok generates accessors, toString and equality that also
 * compares the FunctionConfiguration state.
 */
package org.talend.components.processing.functions.columns.reordercolumns;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * A model used for {@link ReorderColumns} configuration.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ReorderColumns function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("selectedField") })
public class ReorderColumnsConfiguration extends FunctionConfiguration {

    // Must stay unchanged for earlier serialized instances to deserialize.
    private static final long serialVersionUID = -7870027330801088402L;

    /**
     * The field where to move to.
     */
    @Option
    @Required
    @Documentation(value = "The Selected field where to move to.", tooltip = true)
    private String selectedField;

}
