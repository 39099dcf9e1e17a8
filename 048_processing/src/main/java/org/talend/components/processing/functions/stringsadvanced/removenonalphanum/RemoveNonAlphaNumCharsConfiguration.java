/*
 * Holds the options for the RemoveNonAlphaNumChars function. It declares nothing beyond its serial
 * id, so its two layout rows refer to fields supplied by NewFieldConfiguration.
 */
package org.talend.components.processing.functions.stringsadvanced.removenonalphanum;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the RemoveNonAlphaNumChars function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField") })
public class RemoveNonAlphaNumCharsConfiguration extends NewFieldConfiguration {

    // Fixing this id keeps earlier serialized instances loadable as long as the fields stay
    // compatible.
    private static final long serialVersionUID = -7166370866818235371L;
}
