/*
 * Base settings for compare functions: one of six comparison operators, each with a short code,
 * and a flag that chooses between writing the result to a new field or in place. The constructor
 * switches the inherited mode to CONSTANT, so every subclass instance starts in that mode.
 */
package org.talend.components.processing.functions.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractCompareConfiguration extends OtherFieldConfiguration {

    public enum CompareMode {

        EQUALS("eq"),
        NOT_EQUALS("ne"),
        GREATER_THAN("gt"),
        GREATER_OR_EQUALS_THAN("ge"),
        LOWER_THAN("lt"),
        LOWER_OR_EQUALS_THAN("le");

        /**
         * Two-letter code for each operator, e.g. GREATER_OR_EQUALS_THAN gives "ge"; Lombok's
         * getter exposes it.
         */
        @Getter
        private String newFieldLabel;

        CompareMode(String newFieldLabel) {
            this.newFieldLabel = newFieldLabel;
        }

    }

    @Option
    @Required
    @DefaultValue("true")
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = true;

    /**
     * The form shows EQUALS as the default, but the Java field starts as null until it is set.
     */
    @Option
    @Required
    @DefaultValue("EQUALS")
    @Documentation(value = "Select the compare mode.", tooltip = true)
    private CompareMode compareMode;

    protected AbstractCompareConfiguration() {
        // Compare our field to a constant (hardcoded value)
        setMode(Mode.CONSTANT);
    }

}
