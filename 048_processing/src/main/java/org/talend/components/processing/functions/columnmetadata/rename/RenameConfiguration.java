/*
 * Configures the rename function with one required option, the new column name, added to the
 * settings from the shared function configuration base, and arranges the form in two rows.
 */
package org.talend.components.processing.functions.columnmetadata.rename;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout({ @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("newColumnName") })
@Documentation("Configuration of the Rename function.")
public class RenameConfiguration extends FunctionConfiguration {

    // Fixes the serialized form's version so saved instances stay readable while the fields are
    // unchanged.
    private static final long serialVersionUID = -4131106356407273028L;

    @Option
    @Required
    @Documentation(value = "The new column name.", tooltip = true)
    private String newColumnName;

}
