/*
 * Configures removal of the fractional part. It reuses the rounding options it inherits, but its
 * layout shows only the field list and the new-field toggle. Equality includes the inherited
 * fields.
 */
package org.talend.components.processing.functions.numbers.removefractionalpart;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.RoundConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the RemoveFractionalPart function.")
@GridLayout(value = {@GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField")})
public class RemoveFractionalPartConfiguration extends RoundConfiguration {

    // A fixed serial version keeps previously serialized configurations of this class compatible
    // after recompilation.
    private static final long serialVersionUID = 7494206697672548430L;

}
