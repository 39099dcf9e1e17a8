/*
 * Configures the change semantic type function with two required strings, an ID and a label for
 * the new semantic type, added to the settings from the shared function configuration base. Lombok
 * supplies accessors, equality and hash code.
 */
package org.talend.components.processing.functions.columnmetadata.semantictypechange;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Change semantic type function.")
public class SemanticTypeChangeConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 3287872752910531763L;

    @Option
    @Required
    @Documentation(value = "New semantic ID.", tooltip = true)
    private String newSemanticId;

    /**
     * The label is its own required option, kept apart from the ID, so both values must be
     * supplied.
     */
    @Option
    @Required
    @Documentation(value = "New semantic label.", tooltip = true)
    private String newSemanticLabel;

}
