/*
 * Declares the options of the email domain extraction function. It adds no fields of its own, so
 * the only row in its form is fieldsToProcess, which comes from FunctionConfiguration.
 */
package org.talend.components.processing.functions.split.extractemaildomain;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Extract email domain function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" })
})
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtractEmailDomainConfiguration extends FunctionConfiguration {

    // Kept fixed so that serialized instances stay readable; changing it breaks deserialization of
    // copies saved earlier.
    private static final long serialVersionUID = -4676329741692194516L;
}
