/*
 * Describes the options of the function that extracts values by semantic type: five semantic type
 * name fields, plus a flag for replacing each extracted value with its dictionary value. The form
 * lists the inherited fieldsToProcess first, then the five type fields, then the flag, in the
 * order of the GridLayout rows.
 */
package org.talend.components.processing.functions.split.extractvaluesbysemantictype;

import static java.lang.Boolean.FALSE;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Extract values by semantic type function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "semanticType1" }),
        @GridLayout.Row({ "semanticType2" }),
        @GridLayout.Row({ "semanticType3" }),
        @GridLayout.Row({ "semanticType4" }),
        @GridLayout.Row({ "semanticType5" }),
        @GridLayout.Row({ "normalizeValue" })
})
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtractValuesBySemanticTypeConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 6066953063712680057L;

    // All five type fields draw suggestions from the same custom list named semantics, so they
    // offer identical choices. Each starts as an empty string, and none is marked @Required,
    // unlike the options of the string token function.
    @Option
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "semantics")
    @Documentation(value = "Semantic Type 1.", tooltip = true)
    private String semanticType1 = "";

    @Option
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "semantics")
    @Documentation(value = "Semantic Type 2.", tooltip = true)
    private String semanticType2 = "";

    @Option
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "semantics")
    @Documentation(value = "Semantic Type 3.", tooltip = true)
    private String semanticType3 = "";

    @Option
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "semantics")
    @Documentation(value = "Semantic Type 4.", tooltip = true)
    private String semanticType4 = "";

    @Option
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "semantics")
    @Documentation(value = "Semantic Type 5.", tooltip = true)
    private String semanticType5 = "";

    // This is a boxed Boolean, so Lombok names the getter getNormalizeValue rather than
    // isNormalizeValue, and the setter can store null.
    @Option
    @Documentation(value = "Replace extracted value with the value in the dictionary.", tooltip = true)
    private Boolean normalizeValue = FALSE;
}
