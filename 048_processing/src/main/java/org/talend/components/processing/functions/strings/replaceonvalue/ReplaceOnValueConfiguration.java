/*
 * Holds the settings of the replace-on-value function: how to compare, what to look for, what to
 * put in its place and whether to replace the whole cell. Lombok generates the accessors, and its
 * equality check also includes the parent's fields.
 */
package org.talend.components.processing.functions.strings.replaceonvalue;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.components.processing.functions.configuration.PatternOperatorMode;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Data
@EqualsAndHashCode(callSuper = true)
@GridLayout({ @GridLayout.Row("fieldsToProcess"), //
        @GridLayout.Row("createNewField"), //
        @GridLayout.Row("operatorMode"),  //
        @GridLayout.Row("value"), //
        @GridLayout.Row("replaceWithValue"), //
        @GridLayout.Row("overwrite") })
@Documentation("Configuration of the Replace On Value function.")
public class ReplaceOnValueConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 5110888392679656927L;

    // Defaults to CONTAINS; REGEX makes the function compile value as a regular expression.
    @Option
    @Required
    @Documentation(value = "The current value.", tooltip = true)
    private PatternOperatorMode operatorMode = PatternOperatorMode.CONTAINS;

    @Option
    @Required
    @Documentation(value = "The value.", tooltip = true)
    private String value;

    // Optional; null is treated as an empty string, so matches are removed.
    @Option
    @Documentation(value = "The new value to set.", tooltip = true)
    private String replaceWithValue;

    // When true, a matching cell is replaced entirely by replaceWithValue; when false or null,
    // only the matching parts change.
    @Option
    @Documentation(value = "Defines greedy level. If checked, it will overwrite the entire cell, if not, it will only replace the part of value that matches.", tooltip = true)
    private Boolean overwrite = false;

}
