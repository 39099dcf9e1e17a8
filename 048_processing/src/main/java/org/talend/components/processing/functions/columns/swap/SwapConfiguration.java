/*
 * Holds the settings of a swap function, adding one required selected field to the inherited
 * fields-to-process, scope, metadata and filter; Lombok generates the accessors, and equality also
 * compares the parent's fields.
 */
package org.talend.components.processing.functions.columns.swap;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("selectedField") })
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Swap function.")
public class SwapConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 5974132431923239345L;

    // The configuration is not valid until this is set; the built-in "columns" suggestion offers
    // field names, and the grid layout places it on the row under fieldsToProcess.
    @Option
    @Required
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "columns")
    @Documentation(value = "Select the field to swap.", tooltip = true)
    private String selectedField;

}
