/*
 * Holds the settings of the Boolean negate function. It declares no options of its own and relies
 * on those inherited from NewFieldConfiguration. The grid shows fieldsToProcess above
 * createNewField.
 */
package org.talend.components.processing.functions.bool.negate;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * callSuper = true makes equals and hashCode compare the inherited options; without it, any two
 * instances would compare equal because this class adds no fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Boolean negate function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
public class NegateConfiguration extends NewFieldConfiguration {

    // Fixed so serialized configurations keep matching this class.
    private static final long serialVersionUID = 8985468350580165817L;
}
