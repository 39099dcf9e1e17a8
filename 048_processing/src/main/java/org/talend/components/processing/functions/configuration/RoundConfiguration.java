/*
 * Holds the rounding precision setting shared by rounding functions; as an abstract subclass of
 * NewFieldConfiguration it adds one option, and Lombok generates accessors and equality that
 * include the parent's fields.
 */
package org.talend.components.processing.functions.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration common to all the rounding functions.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class RoundConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 3441918383328628147L;

    /**
     * Defaults to zero digits after the decimal symbol; being a boxed Integer, it can also hold
     * null.
     */
    @Option
    @Documentation(value = "Number of digits to add after decimal symbol.", tooltip = true)
    private Integer precision = 0;

}
