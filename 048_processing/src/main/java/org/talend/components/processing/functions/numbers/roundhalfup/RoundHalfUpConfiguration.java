/*
 * Configures half-up rounding using only the inherited options. The layout orders them as fields
 * to process, the new-field toggle and then precision. Lombok's equality includes the parent's
 * fields.
 */
package org.talend.components.processing.functions.numbers.roundhalfup;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.RoundConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the RoundHalfUp function.")
@GridLayout(value = {@GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("precision")})
public class RoundHalfUpConfiguration extends RoundConfiguration {

    // Fixed so that serialized configurations of this class stay readable across recompilation.
    private static final long serialVersionUID = 53205719480078790L;
}
