/*
 * Holds the options for the Normalize function. It declares no options of its own, so both layout
 * rows, fieldsToProcess and createNewField, name fields it must get from NewFieldConfiguration.
 */
package org.talend.components.processing.functions.stringsadvanced.normalize;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Normalize function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField")
})
public class NormalizeConfiguration extends NewFieldConfiguration {
    // A fixed serialVersionUID keeps serialized configurations readable while the class shape
    // stays compatible.
    private static final long serialVersionUID = -4626276636273410033L;
}
