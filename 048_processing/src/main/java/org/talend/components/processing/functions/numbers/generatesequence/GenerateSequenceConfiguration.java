/*
 * Declares the options of the sequence generator: the fields to process, whether to write to a new
 * field, and the start and step values. The grid layout fixes the order in which these options
 * appear. Lombok generates accessors and toString, and equality also compares the inherited
 * options.
 */
package org.talend.components.processing.functions.numbers.generatesequence;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the GenerateSequence function.")
@GridLayout(value = {@GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("startValue"),
        @GridLayout.Row("stepValue")})
public class GenerateSequenceConfiguration extends FunctionConfiguration {

    // Pinned so that serialized configurations stay readable after the class is recompiled.
    private static final long serialVersionUID = 1491117181914438465L;

    // Defaults to true, so results go to a new field unless the user turns this off.
    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = true;

    // With the defaults of start 1 and step 1, the documented sequence runs 1, 2, 3 over
    // successive rows.
    @Option
    @Required
    @Documentation(value = "Starting value of the sequence.", tooltip = true)
    private Long startValue = 1L;

    @Option
    @Required
    @Documentation(value = "Step of each row.", tooltip = true)
    private Long stepValue = 1L;
}
