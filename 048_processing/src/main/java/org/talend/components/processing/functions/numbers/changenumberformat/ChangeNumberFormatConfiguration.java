/*
 * Holds the user's settings for a number-reformatting step: how incoming numbers separate decimals
 * and digit groups, and which pattern to write them in. Two required choices, fromSeparators and
 * targetPattern, drive the rest, because every other option declared here carries an ActiveIf that
 * shows it only when its controlling field has one particular value. The GridLayout rows set the
 * order in which the options appear on the form.
 */
package org.talend.components.processing.functions.numbers.changenumberformat;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and callSuper makes equals and
 * hashCode also compare the inherited configuration fields.
 */
@lombok.Data
@lombok.EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ChangeNumberFormat function.")
@GridLayout({
        // Each row string must match an option field name exactly, so renaming a field without
        // updating its row breaks the form layout.
        @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("fromSeparators"),
        @GridLayout.Row("decimalSeparatorFrom"), @GridLayout.Row("customDecimalSeparatorFrom"),
        @GridLayout.Row("groupSeparatorFrom"), @GridLayout.Row("customGroupSeparatorFrom"),
        @GridLayout.Row("targetPattern"), @GridLayout.Row("customTargetFormat"),
        @GridLayout.Row("decimalSeparatorTarget"), @GridLayout.Row("customDecimalSeparatorTarget"),
        @GridLayout.Row("groupSeparatorTarget"), @GridLayout.Row("customGroupSeparatorTarget") })
public class ChangeNumberFormatConfiguration extends NewFieldConfiguration {

    // A fixed serialVersionUID keeps instances that were serialized earlier readable after
    // compatible changes to the class.
    private static final long serialVersionUID = 1200462850638901315L;

    // The default, UNKNOWN_SEPARATORS, means the source separators are not fixed in advance.
    @Option
    @Required
    @Documentation(value = "Select the current pattern of numeric.", tooltip = true)
    private FromSeparatorsEnum fromSeparators = FromSeparatorsEnum.UNKNOWN_SEPARATORS;

    // ActiveIf conditions compare against these constant names as plain strings, so renaming
    // CUSTOM_SEPARATORS would silently stop the custom options from appearing.
    enum FromSeparatorsEnum {
        UNKNOWN_SEPARATORS,
        US_SEPARATORS,
        EU_SEPARATORS,
        CH_SEPARATORS,
        CUSTOM_SEPARATORS
    }

    // This option is shown only when fromSeparators is CUSTOM_SEPARATORS.
    @Option
    @ActiveIf(target = "fromSeparators", value = "CUSTOM_SEPARATORS")
    @Documentation(value = "The separator of current numeric.", tooltip = true)
    private DecimalSeparatorEnum decimalSeparatorFrom = DecimalSeparatorEnum.DOT;

    // The source and target decimal settings share this enum, and OTHER is what reveals the
    // matching free-text separator field.
    enum DecimalSeparatorEnum {
        COMMA,
        DOT,
        OTHER
    }

    // This annotation depends only on decimalSeparatorFrom being OTHER, and the default "."
    // matches the DOT default above.
    @Option
    @ActiveIf(target = "decimalSeparatorFrom", value = "OTHER")
    @Documentation(value = "The custom separator of current numeric.", tooltip = true)
    private String customDecimalSeparatorFrom = ".";

    @Option
    @ActiveIf(target = "fromSeparators", value = "CUSTOM_SEPARATORS")
    @Documentation(value = "The group separator of current numeric.", tooltip = true)
    private GroupSeparatorEnum groupSeparatorFrom = GroupSeparatorEnum.COMMA;

    // NONE allows numbers written with no group separator at all.
    enum GroupSeparatorEnum {
        COMMA,
        SPACE,
        DOT,
        QUOTE,
        NONE,
        OTHER
    }

    @Option
    @ActiveIf(target = "groupSeparatorFrom", value = "OTHER")
    @Documentation(value = "The custom group separator of current numeric.", tooltip = true)
    private String customGroupSeparatorFrom = ",";

    // Defaults to US_PATTERN, so the custom target options below start out hidden.
    @Option
    @Required
    @Documentation(value = "Select the target pattern of numeric.", tooltip = true)
    private TargetPatternEnum targetPattern = TargetPatternEnum.US_PATTERN;

    enum TargetPatternEnum {
        US_PATTERN,
        EU_PATTERN,
        CH_PATTERN,
        SCIENTIFIC,
        CUSTOM_PATTERN
    }

    // Read as a DecimalFormat pattern, the default turns 1234.567 into "1,234.57", keeping at most
    // two decimals.
    @Option
    @ActiveIf(target = "targetPattern", value = "CUSTOM_PATTERN")
    @Documentation(value = "The custom target pattern format.", tooltip = true)
    private String customTargetFormat = "#,##0.##";

    // The target separator options are shown only when targetPattern is CUSTOM_PATTERN.
    @Option
    @ActiveIf(target = "targetPattern", value = "CUSTOM_PATTERN")
    @Documentation(value = "The separator of target numeric.", tooltip = true)
    private DecimalSeparatorEnum decimalSeparatorTarget = DecimalSeparatorEnum.DOT;

    @Option
    @ActiveIf(target = "decimalSeparatorTarget", value = "OTHER")
    @Documentation(value = "The custom separator of target numeric.", tooltip = true)
    private String customDecimalSeparatorTarget = ".";

    @Option
    @ActiveIf(target = "targetPattern", value = "CUSTOM_PATTERN")
    @Documentation(value = "The group separator of target numeric.", tooltip = true)
    private GroupSeparatorEnum groupSeparatorTarget = GroupSeparatorEnum.COMMA;

    // This field depends only on groupSeparatorTarget being OTHER, and its default "," matches the
    // COMMA default above.
    @Option
    @ActiveIf(target = "groupSeparatorTarget", value = "OTHER")
    @Documentation(value = "The custom group separator of target numeric.", tooltip = true)
    private String customGroupSeparatorTarget = ",";

}
