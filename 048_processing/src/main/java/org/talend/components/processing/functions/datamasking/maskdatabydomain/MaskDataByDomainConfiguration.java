/*
 * Holds the settings of a column-level masking step: which masking function to apply and the
 * parameters that function needs. Every option except the seed is shown or hidden by the value of
 * maskingFunction, so each function exposes only its own inputs. The masking mode appears for most
 * functions, and the seed appears only once that mode is CONSISTENT. The GridLayout lists one
 * option per row in a fixed order, and Lombok generates the accessors the processing code reads.
 */
package org.talend.components.processing.functions.datamasking.maskdatabydomain;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.extensions.MaskDataList;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The row names in GridLayout must match field names exactly; a renamed field needs its row
 * renamed too. Because of callSuper = true, equals and hashCode also compare the inherited fields,
 * so two configurations differing only in the fields to process are not equal.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Data
@Documentation("Configuration of the MaskDataByDomain function.")
@EqualsAndHashCode(callSuper = true)
@GridLayout(value = {@GridLayout.Row("fieldsToProcess"), //
        @GridLayout.Row("maskingFunction"), //
        @GridLayout.Row("maxVariation"), //
        @GridLayout.Row("minValue"), //
        @GridLayout.Row("maxValue"), //
        @GridLayout.Row("fromIndex"), //
        @GridLayout.Row("endIndex"), //
        @GridLayout.Row("characterPattern"), //
        @GridLayout.Row("newValue"), //
        @GridLayout.Row("numberOfCharacter"), //
        @GridLayout.Row("numberOfDigits"), //
        @GridLayout.Row("dateMaxVariation"), //
        @GridLayout.Row("maskingMode"), //
        @GridLayout.Row("seed") //
})
public class MaskDataByDomainConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 689394071230434245L;

    // Every ActiveIf in this class except the seed's targets this field, matched against the enum
    // constant names as plain strings. The default BETWEEN_INDEXES_KEEP means a fresh
    // configuration shows fromIndex and endIndex. It does not show maskingMode, because that
    // constant is not in maskingMode's condition list.
    @Option
    @Required
    @MaskDataList
    @Documentation(value = "Masking function.", tooltip = true)
    private MaskingFunction maskingFunction = MaskingFunction.BETWEEN_INDEXES_KEEP;


    //
    // variance fields
    //
    @Option
    @ActiveIf(target = "maskingFunction", value = "NUMERIC_VARIANCE")
    @Documentation(value = "Maximum variation (%).", tooltip = true)
    private Integer maxVariation = 10;

    //
    // GENERATE_BETWEEN_NUMERIC fields
    //
    @Option
    @ActiveIf(target = "maskingFunction", value = "GENERATE_BETWEEN_NUMERIC")
    @Documentation(value = "Minimum value.", tooltip = true)
    private Integer minValue = 0;

    // This is a primitive int while its siblings are boxed Integer, so it is never null. With
    // minValue's default of 0 the preset range runs from 0 to 100.
    @Option
    @ActiveIf(target = "maskingFunction", value = "GENERATE_BETWEEN_NUMERIC")
    @Documentation(value = "Maximum value.", tooltip = true)
    private int maxValue = 100;


    //
    // BETWEEN_INDEXES fields
    //
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.OR, value = { //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_KEEP"), //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_REMOVE"), //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_REPLACE") //
    })
    @Documentation(value = "Beginning index.", tooltip = true)
    private Integer fromIndex = 1;

    // Shares the same three-way OR condition as fromIndex, so the two index options always appear
    // and disappear together. The defaults are 1 and 5.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.OR, value = { //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_KEEP"), //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_REMOVE"), //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_REPLACE") //
    })
    @Documentation(value = "End index.", tooltip = true)
    private Integer endIndex = 5;

    //
    // GENERATE_FROM_PATTERN fields
    //
    @Option
    @ActiveIf(target = "maskingFunction", value = "GENERATE_FROM_PATTERN")
    @Documentation(value = "Character pattern (ACKHG9).", tooltip = true)
    private String characterPattern = "";

    //
    // Replacement field
    //
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.OR, value = { //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_ALL"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_NUMERIC"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_CHARACTERS"), //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_REPLACE"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_FIRST_CHARS"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_LAST_CHARS") //
    })
    @Documentation(value = "Replacement value.", tooltip = true)
    private String newValue = "";

    //
    // REPLACE_FIRST_CHARS / REPLACE_LAST_CHARS fields
    //
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.OR, value = { //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_FIRST_CHARS"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_LAST_CHARS") //
    })
    @Documentation(value = "Number of characters.", tooltip = true)
    private Integer numberOfCharacter = 5;

    //
    // number of digits to keep/generate
    //
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.OR, value = { //
            @ActiveIf(target = "maskingFunction", value = "KEEP_FIRST_AND_GENERATE"), //
            @ActiveIf(target = "maskingFunction", value = "KEEP_LAST_AND_GENERATE") //
    })
    @Documentation(value = "Number of digits.", tooltip = true)
    private Integer numberOfDigits = 0;


    //
    // date variance
    //
    @Option
    @ActiveIf(target = "maskingFunction", value = "DATE_VARIANCE")
    @Documentation(value = "Maximum variation (in days).", tooltip = true)
    private Integer dateMaxVariation = 30;


    // Shown for 13 of the 16 masking functions. BETWEEN_INDEXES_KEEP, BETWEEN_INDEXES_REMOVE and
    // KEEP_YEAR are left out, so selecting one of those hides the mode. A newly added function
    // that needs a mode must be appended to this list. The default is RANDOM.
    @Option
    @Required
    @Documentation(value = "Select your masking mode.", tooltip = true)
    @ActiveIfs(operator = ActiveIfs.Operator.OR, value = { //
            @ActiveIf(target = "maskingFunction", value = "SEMANTIC_MASKING"), //
            @ActiveIf(target = "maskingFunction", value = "NUMERIC_VARIANCE"), //
            @ActiveIf(target = "maskingFunction", value = "GENERATE_BETWEEN_NUMERIC"), //
            @ActiveIf(target = "maskingFunction", value = "GENERATE_FROM_PATTERN"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_ALL"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_NUMERIC"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_CHARACTERS"), //
            @ActiveIf(target = "maskingFunction", value = "BETWEEN_INDEXES_REPLACE"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_FIRST_CHARS"), //
            @ActiveIf(target = "maskingFunction", value = "REPLACE_LAST_CHARS"), //
            @ActiveIf(target = "maskingFunction", value = "KEEP_FIRST_AND_GENERATE"), //
            @ActiveIf(target = "maskingFunction", value = "KEEP_LAST_AND_GENERATE"), //
            @ActiveIf(target = "maskingFunction", value = "DATE_VARIANCE") //
    })
    private FunctionMode maskingMode = FunctionMode.RANDOM;

    // Has no default, so it stays null until the user enters a value. Its condition depends on
    // maskingMode rather than on maskingFunction.
    @Option
    @ActiveIf(target = "maskingMode", value = "CONSISTENT")
    @Documentation(value = "Seed used to make the random value repeatable.", tooltip = true)
    private String seed;

    // The constant names double as the string values in the ActiveIf conditions above, and the
    // compiler does not check those strings. Renaming or adding a constant means updating every
    // condition that should react to it. KEEP_YEAR enables no option at all, and SEMANTIC_MASKING
    // enables only maskingMode.
    public enum MaskingFunction {
        SEMANTIC_MASKING,
        NUMERIC_VARIANCE, //
        GENERATE_BETWEEN_NUMERIC, //
        BETWEEN_INDEXES_KEEP, //
        GENERATE_FROM_PATTERN, //
        BETWEEN_INDEXES_REMOVE, //
        REPLACE_ALL, //
        REPLACE_NUMERIC, //
        REPLACE_CHARACTERS, //
        BETWEEN_INDEXES_REPLACE, //
        REPLACE_FIRST_CHARS, //
        REPLACE_LAST_CHARS, //
        KEEP_FIRST_AND_GENERATE, //
        KEEP_LAST_AND_GENERATE, //
        DATE_VARIANCE, //
        KEEP_YEAR //
    }

    // CONSISTENT is the only value that reveals the seed option. RANDOM, the default, keeps it
    // hidden.
    public enum FunctionMode {
        RANDOM,
        CONSISTENT
    }
}
