/*
 * Settings that add two things to the other-field base: a new-field flag, off by default, and a
 * constant value that is shown only while the inherited mode is CONSTANT.
 */
package org.talend.components.processing.functions.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class MathOneParameterConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = -9022545214147721038L;

    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

    /**
     * Kept as text and left null until entered; it is not required, so readers of this field must
     * allow for null.
     */
    @Option
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Documentation(value = "The constant value to contain.", tooltip = true)
    private String constantValue = null;

}
