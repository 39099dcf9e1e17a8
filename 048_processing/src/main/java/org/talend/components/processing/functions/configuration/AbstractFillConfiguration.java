package org.talend.components.processing.functions.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Fill functions: the value comes from another field or is the constant {@code value}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractFillConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Only shown in CONSTANT mode, and defaults to "" rather than null.
     */
    @Option
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Documentation(value = "The value to fill with.", tooltip = true)
    private String value = "";
}
