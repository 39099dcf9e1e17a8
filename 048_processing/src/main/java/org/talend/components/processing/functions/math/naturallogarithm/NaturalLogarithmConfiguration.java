/*
 * Settings for the natural logarithm function. It declares no options itself, and the form lays
 * out the inherited fieldsToProcess and createNewField options on two rows. Lombok generates the
 * accessors, and equality includes the superclass fields.
 */
package org.talend.components.processing.functions.math.naturallogarithm;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Natural Logarithm Numbers function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }), @GridLayout.Row({ "createNewField" }) })
@Data
@EqualsAndHashCode(callSuper = true)
public class NaturalLogarithmConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 1486927572320869106L;
}
