/*
 * Defines the options of the string token extraction function: a required regex that describes the
 * groups to extract, and a mode that sends tokens either to several columns or to one. The mode
 * decides which follow-up option the form shows. parts appears for multiple columns and separator
 * for a single column, through @ActiveIf conditions keyed on the enum constant names.
 */
package org.talend.components.processing.functions.split.extractstringtokens;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Extract string tokens function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "regex" }),
        @GridLayout.Row({ "extractToColumn" }),
        @GridLayout.Row({ "parts" }),
        @GridLayout.Row({ "separator" })
})
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtractStringTokensConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 1287209140058584857L;

    // The default Java literal is the pattern (\w+), a single capture group of word characters.
    @Option
    @Required
    @Documentation(value = "Regex used to extract groups (#(w+) for hashtags).", tooltip = true)
    private String regex = "(\\w+)";

    @Option
    @Required
    @Documentation(value = "Define if each token will be in a dedicated column or all combined in a single one.", tooltip = true)
    private ExtractToColumn extractToColumn = ExtractToColumn.MULTIPLE_COLUMNS;

    @Option
    @Required
    @ActiveIf(target = "extractToColumn", value = "MULTIPLE_COLUMNS")
    @Documentation(value = "Custom pattern for input format.", tooltip = true)
    private int parts = 4;

    @Option
    @Required
    @ActiveIf(target = "extractToColumn", value = "SINGLE_COLUMN")
    @Documentation(value = "String to used to separate value.", tooltip = true)
    private String separator = ",";

    // The @ActiveIf values above refer to these constant names as plain strings, so renaming a
    // constant means changing the matching @ActiveIf value as well.
    enum ExtractToColumn {
        SINGLE_COLUMN,
        MULTIPLE_COLUMNS
    }
}
