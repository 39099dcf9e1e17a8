/*
 * Holds the settings for the Max function. The column, the new-field choice, the mode, the
 * constant and the selected field are all inherited. The layout puts each on its own row, and the
 * constructor picks a default mode.
 */
package org.talend.components.processing.functions.math.max;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.MathOneParameterConfiguration;
import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Max function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("mode"),
        @GridLayout.Row("constantValue"), @GridLayout.Row("selectedField") })
@Data
@EqualsAndHashCode(callSuper = true)
public class MaxConfiguration extends MathOneParameterConfiguration {

    private static final long serialVersionUID = 2480557156478740306L;

    public MaxConfiguration() {
        // A fresh configuration starts in CONSTANT mode, so the comparison uses the constant value
        // until the mode is changed to another field.
        setMode(OtherFieldConfiguration.Mode.CONSTANT);
    }
}
