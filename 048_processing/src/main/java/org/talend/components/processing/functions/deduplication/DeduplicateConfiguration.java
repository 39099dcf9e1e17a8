/*
 * Holds the settings for deduplication: the fields whose values are compared, which come from the
 * parent configuration, and the matching mode used to decide whether two values count as the same.
 */
package org.talend.components.processing.functions.deduplication;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Configuration of the Deduplicate function.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "matchingMode" }) })
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DeduplicateConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -5507813812880629767L;

    @Option
    @Required
    @Documentation(value = "The matching criterion applies for the column/columns.", tooltip = true)
    private MatchingMode matchingMode = MatchingMode.EXACT_VALUE;
    
    // Package-private, so only code in this package can reference the modes; the trailing comma
    // after the last constant has no effect.
    enum MatchingMode {
        EXACT_VALUE,
        IGNORE_CASE_AND_ACCENTS,
        SIMPLIFIED_TEXT,
    }

}
