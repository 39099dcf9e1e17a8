/*
 * Holds the options for the single-field join: whether to create a new field, prefix, suffix and,
 * in OTHER_FIELD mode, the separator and when to insert it. Lombok generates the accessors and an
 * equals/hashCode that includes the parent's fields. The layout rows set the order in which the
 * options appear in the form.
 */
package org.talend.components.processing.functions.columns.concat;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ComputeLength function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("prefix"),
        @GridLayout.Row("mode"), @GridLayout.Row("selectedField"),
        @GridLayout.Row("separator"), @GridLayout.Row("concatSeparatorCondition"),
        @GridLayout.Row("suffix") })
public class ConcatConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = 5183739413858523708L;

    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

    @Option
    @Documentation(value = "Add a prefix to the fieldToProcess.", tooltip = true)
    private String prefix;

    // Shown only when mode is OTHER_FIELD; Concat treats a null separator as empty.
    @Option
    @ActiveIf(target = "mode", value = "OTHER_FIELD")
    @Documentation(value = "The separator between values to concat.", tooltip = true)
    private String separator;

    @Option
    @Required
    @ActiveIf(target = "mode", value = "OTHER_FIELD")
    @Documentation(value = "The condition to add the separator.", tooltip = true)
    private ConcatSeparatorCondition concatSeparatorCondition = ConcatSeparatorCondition.CONCAT_BOTH_NOT_EMPTY;

    @Option
    @Documentation(value = "Add a suffix at the end.", tooltip = true)
    private String suffix;

    // CONCAT_BOTH_NOT_EMPTY inserts the separator only if both values have content; CONCAT_ALWAYS
    // inserts it every time. ConcatColumnsConfiguration reuses this enum.
    public enum ConcatSeparatorCondition {
        CONCAT_BOTH_NOT_EMPTY,
        CONCAT_ALWAYS
    }
}
