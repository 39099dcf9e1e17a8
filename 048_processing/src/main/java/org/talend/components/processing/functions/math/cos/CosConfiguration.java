/*
 * Settings for the cosine function, with every property inherited from NewFieldConfiguration. The
 * grid shows the field selection above the new-field option. Lombok generates the accessors, and
 * equality compares only the inherited state, since this class declares no instance fields.
 */
package org.talend.components.processing.functions.math.cos;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Cos function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "createNewField" }),
})
@Data
@EqualsAndHashCode(callSuper = true)
public class CosConfiguration extends NewFieldConfiguration {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = -7325423418235405261L;

}
