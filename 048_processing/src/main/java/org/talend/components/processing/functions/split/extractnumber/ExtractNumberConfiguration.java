/*
 * Holds the settings of the number extraction function, which only lets the user pick the fields
 * to process. Lombok's @Data with callSuper equality makes two instances equal only when their
 * inherited FunctionConfiguration state matches.
 */
package org.talend.components.processing.functions.split.extractnumber;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ExtractNumber function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" })
})
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtractNumberConfiguration extends FunctionConfiguration {

    // Kept constant for Java serialization compatibility.
    private static final long serialVersionUID = 395204960349219932L;

}
