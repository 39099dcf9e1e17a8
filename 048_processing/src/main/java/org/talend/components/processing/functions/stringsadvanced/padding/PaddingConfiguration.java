/*
 * Holds the options for the Padding function. It adds a target size, a padding character and a
 * position to the inherited field list and createNewField flag, and the layout shows these as five
 * rows in that order.
 */
package org.talend.components.processing.functions.stringsadvanced.padding;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Padding function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField"),
        @GridLayout.Row("size"),
        @GridLayout.Row("paddingChar"),
        @GridLayout.Row("position") })
public class PaddingConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = -6962531043037634248L;

    // Defaults to 5. As a primitive int it can never be null, and no range constraint is declared,
    // so zero or negative sizes are accepted at this level.
    @Option
    @Documentation(value = "Expected size of the value(values too long will not be truncated).", tooltip = true)
    private int size = 5;

    // Has no default and no @Required, so it stays null unless a value is set.
    @Option
    @Documentation(value = "The character to add.", tooltip = true)
    private String paddingChar;

    // Marked @Required and set to LEFT by default, so a fresh configuration always has a position.
    @Option
    @Required
    @Documentation(value = "The character to add.", tooltip = true)
    private Position position = Position.LEFT;

    public enum Position {
        LEFT,
        RIGHT
    }

}
