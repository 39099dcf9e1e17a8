/*
 * Holds the user options of the Split function: how many parts to produce, which separator to
 * split on and, for the two custom choices, the separator text itself. The grid layout puts the
 * inherited fieldsToProcess option first, then limit, separator and customSeparator, each on its
 * own row.
 */
package org.talend.components.processing.functions.split.split;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Split function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("limit"), @GridLayout.Row("separator"),
        @GridLayout.Row("customSeparator") })
public class SplitConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 5183739413858523708L;

    @Option
    @Required
    @Documentation(value = "Choose the number of parts to split the value.", tooltip = true)
    private Integer limit = 2;

    @Option
    @Required
    @Documentation(value = "Select the separator for the split.", tooltip = true)
    private SeparatorEnum separator = SeparatorEnum.COLON;

    @Option
    @ActiveIfs(value = { @ActiveIf(target = "separator", value = "OTHER_STRING"),
            @ActiveIf(target = "separator", value = "OTHER_REGEX") }, operator = ActiveIfs.Operator.OR)
    @Documentation(value = "Select the custom separator for the split.", tooltip = true)
    private String customSeparator;

    // Maps each named choice to its separator text, such as COMMA to "," and TABULATION to a tab
    // character; the two OTHER_ constants store their own name instead of a separator.
    enum SeparatorEnum {
        COLON(":"),
        SEMICOLON(";"),
        COMMA(","),
        AROBASE("@"),
        DASH("-"),
        UNDERSCORE("_"),
        SPACE(" "),
        TABULATION("\t"),
        OTHER_STRING("OTHER_STRING"),
        OTHER_REGEX("OTHER_REGEX");

        private final String value;

        SeparatorEnum(String value) {
            this.value = value;
        }

        protected String getValue() {
            return value;
        }
    }
}
