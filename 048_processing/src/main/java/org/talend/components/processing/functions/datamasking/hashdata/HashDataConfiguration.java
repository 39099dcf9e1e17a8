/*
 * Configuration for the hash data function; it extends the new-field configuration without adding
 * options, and its form shows the fields to process followed by the createNewField option.
 */
package org.talend.components.processing.functions.datamasking.hashdata;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the HashData function.")
@GridLayout({
        // createNewField sits on its own row below the field selection.
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "createNewField" })
        })
@Data
@EqualsAndHashCode(callSuper = true)
public class HashDataConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 4530936081057935201L;
}
