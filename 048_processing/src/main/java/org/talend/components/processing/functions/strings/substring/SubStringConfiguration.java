/*
 * Holds the user settings for a substring function as a Lombok data bean, so getters, setters and
 * an equals that also compares superclass state are generated. The start of the substring is
 * picked by fromMode. Each start mode has its own end-mode field, and each index or count field is
 * shown only when both its start mode and its end mode are selected. GridLayout lists every option
 * on its own row, in the order given.
 */
package org.talend.components.processing.functions.strings.substring;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the SubString function.")
@GridLayout({ @Row("fieldsToProcess"), @Row("createNewField"), @Row("fromMode"),
        @Row("fromIndex"),
        @Row("fromNBeforeEnd"),
        @Row("toModeFromBeginning"),
        @Row("toModeFromIndex"),
        @Row("toModeFromNBeforeEnd"),
        @Row("toIndexFromBeginning"),
        @Row("toIndexFromIndex"),
        @Row("toNBeforeEndFromBeginning"),
        @Row("toNBeforeEndFromIndex"),
        @Row("toNBeforeEndFromNBeforeEnd")
})
@Data
@EqualsAndHashCode(callSuper = true)
public class SubStringConfiguration extends FunctionConfiguration {

    // A fixed serialVersionUID keeps serialized configurations readable across builds as long as
    // this value stays the same.
    private static final long serialVersionUID = 4720367229848791553L;

    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = true;

    // Every other option below depends on this value, so the default FROM_BEGINNING means only
    // toModeFromBeginning and its dependent fields are active at first.
    @Option
    @Required
    @Documentation(value = "Select end mode of the substring.", tooltip = true)
    private FromModeType fromMode = FromModeType.FROM_BEGINNING;


    // Each start mode has its own end-mode field, so switching fromMode keeps the end choice made
    // for the other modes.
    @Option
    @Required
    @ActiveIf(target = "fromMode", value = "FROM_BEGINNING")
    @Documentation(value = "Select end mode of the substring.", tooltip = true)
    private ToModeType toModeFromBeginning = ToModeType.TO_INDEX;

    // ActiveIfs needs both conditions to hold, so this field is active only for FROM_BEGINNING
    // together with TO_INDEX; its default is 5.
    @Option
    @Required
    @ActiveIfs(value = {
            @ActiveIf(target = "fromMode", value = "FROM_BEGINNING"),
            @ActiveIf(target = "toModeFromBeginning", value = "TO_INDEX")
    })
    @Documentation(value = "Index of the original value that ends the new one.", tooltip = true)
    private Integer toIndexFromBeginning = 5;

    // Going by its documentation text, a value of 2 ends the substring two characters before the
    // end of the value.
    @Option
    @Required
    @ActiveIfs(value = {
            @ActiveIf(target = "fromMode", value = "FROM_BEGINNING"),
            @ActiveIf(target = "toModeFromBeginning", value = "TO_N_BEFORE_END")
    })
    @Documentation(value = "Enter 2 if you want to end 2 characters before end.", tooltip = true)
    private Integer toNBeforeEndFromBeginning = 1;


    // The default of 0 is the first character, which matches FROM_BEGINNING until the user changes
    // it.
    @Option
    @Required
    @ActiveIf(target = "fromMode", value = "FROM_INDEX")
    @Documentation(value = "Index of the original value that starts the new one.", tooltip = true)
    private Integer fromIndex = 0;

    @Option
    @Required
    @ActiveIf(target = "fromMode", value = "FROM_INDEX")
    @Documentation(value = "Select end mode of the substring.", tooltip = true)
    private ToModeType toModeFromIndex = ToModeType.TO_INDEX;

    // Has the same role as toIndexFromBeginning, but only for the FROM_INDEX start mode.
    @Option
    @Required
    @ActiveIfs(value = {
            @ActiveIf(target = "fromMode", value = "FROM_INDEX"),
            @ActiveIf(target = "toModeFromIndex", value = "TO_INDEX")
    })
    @Documentation(value = "Index of the original value that ends the new one.", tooltip = true)
    private Integer toIndexFromIndex = 5;

    @Option
    @Required
    @ActiveIfs(value = {
            @ActiveIf(target = "fromMode", value = "FROM_INDEX"),
            @ActiveIf(target = "toModeFromIndex", value = "TO_N_BEFORE_END")
    })
    @Documentation(value = "Enter 2 if you want to end 2 characters before end.", tooltip = true)
    private Integer toNBeforeEndFromIndex = 1;


    // Going by its documentation text, the default of 5 starts the substring five characters
    // before the end.
    @Option
    @Required
    @ActiveIf(target = "fromMode", value = "FROM_N_BEFORE_END")
    @Documentation(value = "Enter 5 if you want to start 5 characters before end (useful to keep only last N characters).", tooltip = true)
    private Integer fromNBeforeEnd = 5;

    // Uses the narrower ToModeWithoutIndexType, so TO_INDEX cannot be picked when the start is
    // counted from the end.
    @Option
    @Required
    @ActiveIf(target = "fromMode", value = "FROM_N_BEFORE_END")
    @Documentation(value = "Select end mode of the substring.", tooltip = true)
    private ToModeWithoutIndexType toModeFromNBeforeEnd = ToModeWithoutIndexType.TO_END;

    // This is the only count field for the FROM_N_BEFORE_END start mode, and it is active only
    // when TO_N_BEFORE_END is chosen.
    @Option
    @Required
    @ActiveIfs(value = {
            @ActiveIf(target = "fromMode", value = "FROM_N_BEFORE_END"),
            @ActiveIf(target = "toModeFromNBeforeEnd", value = "TO_N_BEFORE_END")
    })
    @Documentation(value = "Enter 2 if you want to end 2 characters before end.", tooltip = true)
    private Integer toNBeforeEndFromNBeforeEnd = 1;

    // TO_END has no dependent field under any start mode, so picking it hides every end index and
    // count.
    public enum ToModeType {
        TO_END,
        TO_INDEX,
        TO_N_BEFORE_END
    }

    public enum ToModeWithoutIndexType {
        TO_END,
        TO_N_BEFORE_END
    }

    // The ActiveIf values in this class refer to these constant names as strings, so renaming a
    // constant means changing those strings too.
    public enum FromModeType {
        FROM_BEGINNING,
        FROM_INDEX,
        FROM_N_BEFORE_END
    }
}
