/*
 * Configures the URL token extraction function with nothing beyond the inherited field selection,
 * laid out as the single fieldsToProcess row. Lombok generates accessors, equals, hashCode and
 * toString, and equality also compares the superclass state.
 */
package org.talend.components.processing.functions.split.extracturltokens;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ExtractUrlTokens function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" })
})
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtractUrlTokensConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 7795801079794454623L;

}
