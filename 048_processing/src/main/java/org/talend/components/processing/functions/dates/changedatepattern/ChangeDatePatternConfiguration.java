/*
 * Holds the options for the date-pattern change function: whether the result goes to a new field,
 * how the input pattern is found, and the pattern to write, on top of the inherited options.
 * Lombok @Data generates the accessors. Equality also compares the inherited options because
 * callSuper is true.
 */
package org.talend.components.processing.functions.dates.changedatepattern;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewDatePatternConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ChangeDatePattern function.")
@GridLayout(value = {@Row("fieldsToProcess"), @Row("createNewField"), @Row("fromMode"), @Row("fromCustomPattern"),
        @Row("formatMode"), @Row("customPattern")})
@Data
@EqualsAndHashCode(callSuper = true)
public class ChangeDatePatternConfiguration extends NewDatePatternConfiguration {

    private static final long serialVersionUID = -5672250467657941878L;

    /**
     * Whether to create a new Field or not.
     */
    @Option
    @Required
    @ActiveIf(target = "scope", value = "COLUMN")
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

    // Defaults to BEST_GUESS, so the option always has a value even if the user never touches it.
    // Only switching it to CUSTOM reveals fromCustomPattern in the form.
    @Option
    @Required
    @Documentation(value = "Input format.", tooltip = true)
    private FromMode fromMode = FromMode.BEST_GUESS;

    // Shown only when fromMode is CUSTOM. It has no default, so it stays null until a pattern is
    // entered.
    @Option
    @Required
    @ActiveIf(target = "fromMode", value = "CUSTOM")
    @Documentation(value = "Custom pattern for input format.", tooltip = true)
    private String fromCustomPattern;

    // The ActiveIf on fromCustomPattern refers to the CUSTOM constant by its name as a string, so
    // renaming a constant would silently break that condition.
    enum FromMode {
        BEST_GUESS, CUSTOM
    }

}
