/*
 * Options for the clear-matching function: the fields to process, an operator and a value for the
 * pattern matcher, and the boolean value to clear in boolean-typed fields. The grid shows them one
 * per row in that order; Lombok generates accessors and includes inherited fields in equality.
 */
package org.talend.components.processing.functions.datacleansing.clearmatching;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.configuration.PatternOperatorMode;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Clearing Match function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("operator"),
        @GridLayout.Row("value"),
        @GridLayout.Row("booleanChoice")
})
@Data
@EqualsAndHashCode(callSuper = true)
public class ClearMatchingConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 7798587006151551213L;

    @Option
    @Documentation(value = "Select the operator.", tooltip = true)
    private PatternOperatorMode operator = PatternOperatorMode.CONTAINS;

    @Option
    @Documentation(value = "The value to compare with.", tooltip = true)
    private String value;

    @Option
    @Documentation(value = "The value to compare with.", tooltip = true)
    private BooleanChoice booleanChoice = BooleanChoice.TRUE;

    // Only the constant names matter, because ClearMatching compares name() with cell values.
    enum BooleanChoice {
        TRUE,
        FALSE
    }
}
