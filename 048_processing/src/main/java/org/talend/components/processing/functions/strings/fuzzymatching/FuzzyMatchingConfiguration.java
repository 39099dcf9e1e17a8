/*
 * Holds the options for a fuzzy string comparison step: which fields to process, a tolerance, and
 * a constant to compare against. The constructor picks constant mode, so the constant option shows
 * by default.
 */
package org.talend.components.processing.functions.strings.fuzzymatching;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates the getters, setters, equals and hashCode, and equality also compares the
 * options held by the parent class.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the FuzzyMatching function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("mode"),
        @GridLayout.Row("selectedField"),
        @GridLayout.Row("constantValue"),
        @GridLayout.Row("fuzziness")
})
public class FuzzyMatchingConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = -6110126510949988372L;

    // Boxed and required, it starts at 1, so a fresh configuration tolerates a single differing
    // character.
    @Option
    @Required
    @Documentation(value = "Tolerance for the matching (0 means equals, 1 means one characters differs, etc.).", tooltip = true)
    private Integer fuzziness = 1;

    // It has no default, so it stays null until set.
    @Option
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Documentation(value = "The value to calculate Levenshtein distance with.", tooltip = true)
    private String constantValue;

    // Setting CONSTANT here makes constantValue active for a new configuration.
    public FuzzyMatchingConfiguration() {
        this.setMode(Mode.CONSTANT);
    }
}
