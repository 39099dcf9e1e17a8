/*
 * Holds the settings of the power function: the fields to process, whether to create a new field,
 * the mode that chooses where the exponent comes from, the constant value and the selected field.
 * The grid layout annotation shows these five settings one per row, in that order. Lombok
 * generates accessors, and equals and hashCode that include the inherited fields.
 */
package org.talend.components.processing.functions.math.pow;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.MathOneParameterConfiguration;
import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Pow function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField"),
        @GridLayout.Row("mode"),
        @GridLayout.Row("constantValue"),
        @GridLayout.Row("selectedField") })
@Data
@EqualsAndHashCode(callSuper = true)
public class PowConfiguration extends MathOneParameterConfiguration {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -5107800171168858945L;

    public PowConfiguration() {
        // Sets the default exponent source to a constant, so a new configuration uses
        // constantValue until the mode is changed.
        setMode(OtherFieldConfiguration.Mode.CONSTANT);
    }
}
