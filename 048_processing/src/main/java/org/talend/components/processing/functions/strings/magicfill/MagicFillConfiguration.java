/*
 * Options for the MagicFill step: the fields to process, whether to write results to a new field,
 * and up to five input/output example pairs that train a model. Pairs one and two are required,
 * and pairs three to five default to empty strings. The layout places each input directly above
 * its matching output.
 */
package org.talend.components.processing.functions.strings.magicfill;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = false)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the MagicFill function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField"),
        @GridLayout.Row("input1"),
        @GridLayout.Row("output1"),
        @GridLayout.Row("input2"),
        @GridLayout.Row("output2"),
        @GridLayout.Row("input3"),
        @GridLayout.Row("output3"),
        @GridLayout.Row("input4"),
        @GridLayout.Row("output4"),
        @GridLayout.Row("input5"),
        @GridLayout.Row("output5")
})
public class MagicFillConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -4008485195207679391L;

    // The parent is FunctionConfiguration, so this flag is declared here. It defaults to true, so
    // results go to a new field unless it is switched off.
    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = true;

    // Each inputN pairs with outputN by index. For example, input1 "john smith" with output1 "J.
    // Smith" gives one example of the wanted change, and both of the first two pairs must be
    // filled in.
    @Option
    @Required
    @Documentation(value = "Required input example 1 to train the model.", tooltip = true)
    private String input1;

    @Option
    @Required
    @Documentation(value = "Required output corresponding to the input example 1.", tooltip = true)
    private String output1;

    @Option
    @Required
    @Documentation(value = "Required input example 2 to train the model.", tooltip = true)
    private String input2;

    @Option
    @Required
    @Documentation(value = "Required output corresponding to the input example 2.", tooltip = true)
    private String output2;

    // The optional slots start as empty strings rather than null, so an unused slot reads as empty
    // text.
    @Option
    @Documentation(value = "Optional input example 3 to train the model.", tooltip = true)
    private String input3 = "";

    @Option
    @Documentation(value = "Optional output corresponding to the input example 3.", tooltip = true)
    private String output3 = "";

    @Option
    @Documentation(value = "Optional input example 4 to train the model.", tooltip = true)
    private String input4 = "";

    @Option
    @Documentation(value = "Optional output corresponding to the input example 4.", tooltip = true)
    private String output4 = "";

    @Option
    @Documentation(value = "Optional input example 5 to train the model.", tooltip = true)
    private String input5 = "";

    @Option
    @Documentation(value = "Optional output corresponding to the input example 5.", tooltip = true)
    private String output5 = "";
}
