/*
 * Base for functions that either add a new field or work in place. The flag defaults to false,
 * which means in place, and it appears only when the inherited scope is COLUMN. Lombok equality
 * also compares the parent's fields.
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
public abstract class NewFieldConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -2992996431636892160L;

    @Option
    @Required
    @ActiveIf(target = "scope", value = "COLUMN")
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

}
