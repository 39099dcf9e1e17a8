/*
 * Configuration for the standardize-invalid function: besides the inherited fields to process, it
 * adds one required matchThreshold option, picked from three preset levels that each carry a
 * number read through getValue.
 */
package org.talend.components.processing.functions.datacleansing.standardizeinvalid;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the StandardizeInvalid function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "matchThreshold" })
})
@Data
@EqualsAndHashCode(callSuper = true)
public class StandardizeInvalidConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 1799710576826708278L;

    // Preset levels ordered from the strictest, HIGH at 0.9, down to NONE at 0; the enum is
    // package-private.
    enum MatchThreshold {
        HIGH(0.9),
        DEFAULT(0.8),
        NONE(0);

        /**
         * Lombok generates getValue(), which turns a chosen level into its number; for example,
         * DEFAULT gives 0.8.
         */
        @Getter
        private final double value;

        MatchThreshold(double value) {
            this.value = value;
        }
    }

    // Starts at DEFAULT, so a new configuration already holds 0.8 before any user choice.
    @Option
    @Required
    @Documentation(value = "Defines in which order the columns will be read.", tooltip = true)
    private MatchThreshold matchThreshold = MatchThreshold.DEFAULT;

}
