/*
 * Options for the lowercase step: the fields to process and whether to write to a new field. Both
 * rows name options this class does not declare, and it adds no settings of its own.
 */
package org.talend.components.processing.functions.strings.lowercase;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Equality and hashCode include the parent's fields, since this class has no fields of its own to
 * compare.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Lowercase function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField")
})
public class LowercaseConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = -7282242386665386827L;
}
