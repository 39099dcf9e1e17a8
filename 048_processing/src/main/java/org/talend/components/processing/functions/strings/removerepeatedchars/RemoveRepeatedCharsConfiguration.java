/*
 * Holds the options of a function that removes consecutive repeated characters from string fields,
 * on top of the inherited field selection and new-field toggle. A type choice picks whitespace or
 * user-given characters, and the custom character option only appears in the form when that choice
 * is OTHER.
 */
package org.talend.components.processing.functions.strings.removerepeatedchars;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Remove consecutive characters.")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "createNewField" }),
        @GridLayout.Row({ "repeatCharType" }),
        @GridLayout.Row({ "customCharacter" })
    }
)
@EqualsAndHashCode(callSuper = true)
@Data
public class RemoveRepeatedCharsConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 515382471958667568L;

    // Defaults to WHITESPACE, so the custom character box stays hidden until the user switches the
    // type to OTHER.
    @Option
    @Required
    @Documentation(value = "Choose the type of repeated characters.", tooltip = true)
    private RemoveRepeatCharType repeatCharType = RemoveRepeatCharType.WHITESPACE;

    public enum RemoveRepeatCharType {
        WHITESPACE,
        OTHER;
    }

    // Has no default and no Required mark, so it stays null when the user leaves it empty.
    @Option
    @ActiveIf(target = "repeatCharType", value ="OTHER")
    @Documentation(value = "Specify your own custom repeated characters.", tooltip = true)
    private String customCharacter;


}
