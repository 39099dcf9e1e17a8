/*
 * Abstract function settings that pick where an external value comes from: another field of the
 * record or a constant; in OTHER_FIELD mode a field name is required, and
 * checkSelectedFieldParameter verifies it against a RecordBuilder.
 */
package org.talend.components.processing.functions.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public abstract class OtherFieldConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -2675831857414096586L;

    @Option
    @Documentation(value = "The mode to use external value.", tooltip = true)
    private Mode mode = Mode.OTHER_FIELD;

    @Option
    @ActiveIf(target = "mode", value = "OTHER_FIELD")
    @Required
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "columns")
    @Documentation(value = "Select the field of others.", tooltip = true)
    private String selectedField;

    public boolean isOtherField() {
        return Mode.OTHER_FIELD == this.mode;
    }

    public void checkSelectedFieldParameter(final RecordBuilder recordBuilder) {
        // Fails only when in OTHER_FIELD mode and the builder lacks the named field, so CONSTANT
        // mode always passes.
        BadConfigurationException.assertFalse(isOtherField() && !recordBuilder.hasField(getSelectedField()),
                "Bad function configuration: selectedField");
    }

    public enum Mode {
        OTHER_FIELD,
        CONSTANT
    }
}
