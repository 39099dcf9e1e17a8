/*
 * Options for the multi-column join: prefix, separator, separator condition and suffix, placed
 * around the fields chosen in the parent's fieldsToProcess. Unlike ConcatConfiguration it has no
 * mode or selected field, so the separator and the condition are always shown. It also has no
 * createNewField option.
 */
package org.talend.components.processing.functions.columns.concatcolumns;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.columns.concat.ConcatConfiguration;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ConcatColumns function.")
@GridLayout({@GridLayout.Row("fieldsToProcess"),
             @GridLayout.Row("prefix"),
             @GridLayout.Row("separator"),
             @GridLayout.Row("concatSeparatorCondition"),
             @GridLayout.Row("suffix")})
public class ConcatColumnsConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 7818531781013652966L;

    @Option
    @Documentation(value = "Add a prefix to the fieldToProcess.", tooltip = true)
    private String prefix;

    // Inserted between each pair of neighbouring values that the condition allows; null acts as
    // empty.
    @Option
    @Documentation(value = "The separator between values to concat.", tooltip = true)
    private String separator;

    @Option
    @Required
    @Documentation(value = "The condition to add the separator.", tooltip = true)
    private ConcatConfiguration.ConcatSeparatorCondition concatSeparatorCondition = ConcatConfiguration.ConcatSeparatorCondition.CONCAT_BOTH_NOT_EMPTY;

    @Option
    @Documentation(value = "Add a suffix at the end.", tooltip = true)
    private String suffix;

}
