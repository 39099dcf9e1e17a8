/*
 * One row of the mapping table, which ties a rule variable to an input column and a fact column
 * for the named rule.
 */
package org.talend.components.dataqualityrule.processor;

import com.caltenor.rules.validation.ValidationConfiguration;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.ui.Hidden;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@GridLayout({@GridLayout.Row({"ruleName", "ruleVariable", "inputColumn", "factColumn"})})
@AllArgsConstructor
@NoArgsConstructor
public class RuleContent implements Serializable {
    @Option
    @Documentation("The variable of rule.")
    @ReadOnly
    String ruleVariable;
    @Option
    @Documentation("The input column of schema.")
    @BuiltInSuggestable(BuiltInSuggestable.Name.INCOMING_SCHEMA_ENTRY_NAMES)
    String inputColumn;
    // Fallback column that getMappingColumn returns when the input column is not among the target
    // fields.
    @Option
    @Documentation("The fact column of schema.")
    String factColumn;
    // The rule the variable belongs to (several rules share one mapping table).
    @Option
    @Documentation("The name of the rule of the variable.")
    @ReadOnly
    String ruleName;
    @Option
    @Documentation("The ID of the rule of the variable.")
    @Hidden
    String ruleId;

    // Chooses inputColumn when any target field has exactly that name, and otherwise factColumn.
    // With target fields age and city, an inputColumn of age gives age, while years gives the fact
    // column. An empty field list or a null inputColumn also gives the fact column.
    public String getMappingColumn(List<ValidationConfiguration.FieldDefinition> targetFields) {
        return targetFields.stream().anyMatch(fieldDefinition -> fieldDefinition.field().equals(getInputColumn())) ?
                getInputColumn() : getFactColumn();
    }

}
