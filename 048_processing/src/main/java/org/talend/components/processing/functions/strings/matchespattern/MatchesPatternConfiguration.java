/*
 * Holds the user options of a function that tests string fields against a pattern, either one of
 * several fixed regular expressions or a manual one with an operator. The nested enum maps each
 * choice to its regex text, and the ActiveIf conditions show operator and manualPattern only for
 * the manual choice.
 */
package org.talend.components.processing.functions.strings.matchespattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.configuration.PatternOperatorMode;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Matches Pattern function.")
@GridLayout(
        {
                @GridLayout.Row({ "fieldsToProcess" }),
                @GridLayout.Row({ "pattern" }),
                @GridLayout.Row({ "operator" }),
                @GridLayout.Row({ "manualPattern" })
        }
)
@Data
@EqualsAndHashCode(callSuper = true)
public class MatchesPatternConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 7798587006151551213L;

    // Defaults to WORD_INSENSITIVE, whose regex [a-zA-Z]+ takes runs of letters in either case.
    @Option
    @Required
    @Documentation(value = "Select the source unit.", tooltip = true)
    private MatchesPatternConfiguration.Pattern pattern = MatchesPatternConfiguration.Pattern.WORD_INSENSITIVE;

    // Shown only while pattern is OTHER, so with a fixed pattern the EQUALS default stays in place
    // unseen.
    @Option
    @ActiveIf(target = "pattern", value = "OTHER")
    @Documentation(value = "Select the operator for the manual pattern.", tooltip = true)
    private PatternOperatorMode operator = PatternOperatorMode.EQUALS;

    // Has no default, so it is null until the user sets it.
    @Option
    @Required
    @ActiveIf(target = "pattern", value = "OTHER")
    @Documentation(value = "The manual pattern.", tooltip = true)
    private String manualPattern;

    enum Pattern {

        /**
         * Each class covers ASCII letters or digits only, so an accented letter such as é fits
         * none of the fixed patterns; the + needs at least one character.
         */
        WORD_LOWERCASE("[a-z]+"), /* a lower case word */
        WORD_UPPERCASE("[A-Z]+"), /* an upper case word */
        NUMBER("[0-9]+"), /* a number */
        WORD_INSENSITIVE("[a-zA-Z]+"), /* a word case insensitive */
        ALPHA_NUMERIC("[a-zA-Z0-9]+"), /* an alpha numeric */
        /**
         * OTHER has no regex of its own, and its getPattern returns the empty string.
         */
        OTHER(""); /* manual regex pattern */

        private String patternContent;

        Pattern(String p) {
            this.patternContent = p;
        }

        public String getPattern() {
            return this.patternContent;
        }
    }
}
