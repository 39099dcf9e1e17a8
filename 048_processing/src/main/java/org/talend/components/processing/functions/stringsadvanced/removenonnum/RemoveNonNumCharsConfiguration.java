/*
 * Holds the options for the RemoveNonNumChars function. It declares nothing beyond its serial id,
 * so the fieldsToProcess and createNewField rows rely on fields from NewFieldConfiguration.
 */
package org.talend.components.processing.functions.stringsadvanced.removenonnum;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the RemoveNonNumChars function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
public class RemoveNonNumCharsConfiguration extends NewFieldConfiguration {

    // A fixed id means a field change that is not serialization-compatible needs this value
    // updated.
    private static final long serialVersionUID = 1871168176350809899L;
}
