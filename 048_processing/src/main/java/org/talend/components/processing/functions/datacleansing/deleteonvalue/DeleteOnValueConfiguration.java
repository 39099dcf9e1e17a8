/*
 * Settings for the Delete On Value function: the fields to process, a PatternOperatorMode that
 * chooses how the value is matched, and the value itself, laid out in that row order. Lombok
 * generates the accessors, and its equals and hashCode cover these fields and the superclass ones.
 */
package org.talend.components.processing.functions.datacleansing.deleteonvalue;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.configuration.PatternOperatorMode;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Data
@GridLayout({
        @GridLayout.Row("fieldsToProcess"), //
        @GridLayout.Row("operatorMode"), //
        @GridLayout.Row("value") //
})
@Documentation("Configuration of the Delete On Value function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
public class DeleteOnValueConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 7675468218150876212L;

    @Option
    @Required
    @Documentation(value = "The Value to search.", tooltip = true)
    private PatternOperatorMode operatorMode = PatternOperatorMode.CONTAINS;

    @Option
    @Required
    @Documentation(value = "The Value to search.", tooltip = true)
    private String value;

}
