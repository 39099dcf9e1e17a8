/*
 * Settings for numeric operations: the fields to process, whether to write to a new field, the
 * operator, and the second operand. The second operand is either a constant or another field,
 * chosen by the inherited mode. The layout puts each of these options on its own row in that
 * order. The constructor makes constant mode the default.
 */
package org.talend.components.processing.functions.math.numericoperations;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Numberic operations function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }), @GridLayout.Row({ "createNewField" }), @GridLayout.Row({ "operator" }),
        @GridLayout.Row({ "mode" }), @GridLayout.Row({ "operand" }), @GridLayout.Row({ "selectedField" }) })
@Data
@EqualsAndHashCode(callSuper = true)
public class NumericOperationsConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = 8690721620470340423L;

    // Each operator carries the symbol that NumericOperations puts into the created field name.
    // MULTIPLY is shown as "x", not "*".
    enum Operator {

        PLUS("+"),
        MINUS("-"),
        MULTIPLY("x"),
        DIVIDE("/");

        @Getter
        private String oper;

        Operator(String operator) {
            oper = operator;
        }
    }

    // Defaults to false, so results overwrite the processed field unless the user switches this
    // on.
    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

    @Option
    @Required
    @Documentation(value = "Operator to use for this operation.", tooltip = true)
    private Operator operator;

    // Shown only when mode is CONSTANT, and required in that mode. It is kept as a string and
    // parsed as a number at compute time, so a non-numeric value yields empty results.
    @Option
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Required
    @Documentation(value = "Fixed value to use as operand.", tooltip = true)
    private String operand;

    // Constant mode is the default, so the operand field is visible for a new configuration.
    public NumericOperationsConfiguration() {
        setMode(OtherFieldConfiguration.Mode.CONSTANT);
    }
}
