/*
 * Holds the options for the GenerateUUID function. It uses the inherited fieldsToProcess and
 * declares its own createNewField flag, laid out as two rows, while Lombok generates accessors and
 * an equals that also compares the parent's fields.
 */
package org.talend.components.processing.functions.stringsadvanced.generateuuid;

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
@Documentation("Configuration of the GenerateUUID function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
public class GenerateUUIDConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -7996549034959707007L;

    // Declared here because the parent is FunctionConfiguration rather than NewFieldConfiguration.
    // The boxed Boolean starts as true, but a setter call can still store null despite @Required,
    // so code reading it should not unbox it blindly.
    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = true;
}
