/*
 * Holds the single option of the change data type function, the target data type as a required
 * string, on top of the settings from the shared function configuration base. Lombok generates its
 * accessors, equality and hash code.
 */
package org.talend.components.processing.functions.columnmetadata.nativetypechange;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Equality includes the superclass's fields, so two configurations that differ only in inherited
 * settings are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Change data type function.")
public class NativeTypeChangeConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -6261146560125474270L;

    @Option
    @Required
    @Documentation(value = "New data type.", tooltip = true)
    private String newType;
}
