/*
 * Describes how a new column is filled. fillMode chooses among four modes, and the UI shows only
 * the options the chosen mode needs: value for CONSTANT, selectedField for COLUMN, startValue and
 * stepValue for SEQUENCE, and none for EMPTY. checkSelectedFieldParameter checks the COLUMN case
 * against a record builder and reports a bad configuration when selectedField names a field the
 * builder lacks.
 */
package org.talend.components.processing.functions.columnmetadata.createnewcolumn;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Icon.IconType;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(custom = "dataprep-processor", value = IconType.CUSTOM)
@Documentation("Configuration of the Create New Column function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("newColumnName"), @GridLayout.Row("fillMode"),
        @GridLayout.Row("value"), @GridLayout.Row("selectedField"), @GridLayout.Row("startValue"),
        @GridLayout.Row("stepValue") })
public class CreateNewColumnConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -2997127756055376971L;

    // The default fills the required name, so a fresh configuration already has one.
    @Option
    @Required
    @Documentation(value = "Name of the new column.", tooltip = true)
    private String newColumnName = "new column";

    // Has no default, so it stays null until set, and isOtherField then returns false.
    @Option
    @Required
    @Documentation(value = "Operator to use for this operation.", tooltip = true)
    private FillMode fillMode;

    @Option
    @ActiveIf(target = "fillMode", value = "CONSTANT")
    @Required
    @Documentation(value = "The value to set in cells.", tooltip = true)
    private String value;

    // Suggestions come from the custom "columns" list. The name is checked against real fields
    // only by checkSelectedFieldParameter, and only when fillMode is COLUMN.
    @Option
    @ActiveIf(target = "fillMode", value = "COLUMN")
    @Required
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "columns")
    @Documentation(value = "Combine the current column with this one.", tooltip = true)
    private String selectedField;

    // Both sequence options default to 1, so choosing SEQUENCE needs no further input.
    @Option
    @ActiveIf(target = "fillMode", value = "SEQUENCE")
    @Required
    @Documentation(value = "Starting value of the sequence.", tooltip = true)
    private Long startValue = 1L;

    @Option
    @ActiveIf(target = "fillMode", value = "SEQUENCE")
    @Required
    @Documentation(value = "Step of each row.", tooltip = true)
    private Long stepValue = 1L;

    // Comparing enum constants with == means a null fillMode yields false instead of throwing.
    public boolean isOtherField() {
        return FillMode.COLUMN == this.fillMode;
    }

    public void checkSelectedFieldParameter (RecordBuilder recordBuilder) {
        // Passes unless the mode is COLUMN and the builder lacks the field; for example, COLUMN
        // with selectedField "age" against a builder without "age" fails with the selectedField
        // message.
        BadConfigurationException.assertFalse(isOtherField() && !recordBuilder.hasField(getSelectedField()),
                "Bad function configuration: selectedField");
    }

    // The constant names are also the ActiveIf values used above, so renaming one breaks those
    // conditions.
    enum FillMode {
        EMPTY,
        CONSTANT,
        COLUMN,
        SEQUENCE
    }
}
