/*
 * Configuration for Modulo, reusing the one-parameter math settings and laying out the fields to
 * process, the new-field flag, the mode, the constant value and the selected field as separate
 * rows in that order.
 */
package org.talend.components.processing.functions.math.modulo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.MathOneParameterConfiguration;
import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Modulo function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }), @GridLayout.Row({ "createNewField" }), @GridLayout.Row({ "mode" }),
        @GridLayout.Row({ "constantValue" }), @GridLayout.Row({ "selectedField" }) })
public class ModuloConfiguration extends MathOneParameterConfiguration {

    private static final long serialVersionUID = 4362506449848017562L;

    public ModuloConfiguration() {
        // Defaults the mode to CONSTANT, so a new configuration divides each column by the
        // constant value until the mode is set otherwise.
        setMode(OtherFieldConfiguration.Mode.CONSTANT);
    }
}
