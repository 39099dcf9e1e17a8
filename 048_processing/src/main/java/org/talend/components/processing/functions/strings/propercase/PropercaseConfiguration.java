/*
 * Declares the options of a proper-case string function; it adds no fields of its own, and its
 * layout only orders the inherited field selection and new-field toggle, one per row.
 */
package org.talend.components.processing.functions.strings.propercase;

import lombok.Data;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Propercase function.")
@GridLayout(
        {
                @GridLayout.Row({ "fieldsToProcess" }),
                @GridLayout.Row({ "createNewField" })
        }
)
@Data
public class PropercaseConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = -2111203335167333378L;
}
