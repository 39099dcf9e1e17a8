/*
 * Holds the Cut function's settings on top of the shared new-field options, laying them out in
 * four rows in this order: fieldsToProcess, createNewField, operatorMode, operatorValue. Lombok
 * generates accessors, and equality also compares the superclass fields.
 */
package org.talend.components.processing.functions.strings.cut;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.components.processing.functions.configuration.PatternOperatorMode;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("operatorMode"),
        @GridLayout.Row("operatorValue") })
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Cut function.")
public class CutConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 360038515188060425L;

    // Required, and preset to CONTAINS.
    @Option
    @Required
    @Documentation(value = "The match type.", tooltip = true)
    private PatternOperatorMode operatorMode = PatternOperatorMode.CONTAINS;

    // Has no default and is not required, so it may be null.
    @Option
    @Documentation(value = "The value of match type.", tooltip = true)
    private String operatorValue;

}
