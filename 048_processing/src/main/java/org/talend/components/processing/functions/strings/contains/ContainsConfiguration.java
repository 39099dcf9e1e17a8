/*
 * Configures Contains: the inherited mode picks between a typed constant and another field of the
 * record, and getTargetParam returns whichever of the two applies.
 */
package org.talend.components.processing.functions.strings.contains;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Contains function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }), @GridLayout.Row({ "mode" }),
		@GridLayout.Row({ "constantValue" }), @GridLayout.Row({ "selectedField" }) })
public class ContainsConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = -7547071156912364191L;

    @Option
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Documentation(value = "The constant value to contain.", tooltip = true)
    private String constantValue = null;

    public ContainsConfiguration() {
        // New configurations start in constant mode.
        setMode(Mode.CONSTANT);
    }

	public String getTargetParam() {
		// In other-field mode this is the field name, not its value, so Contains reads that
		// field's value record by record.
		return isOtherField() ? getSelectedField() : constantValue;
	}

}
