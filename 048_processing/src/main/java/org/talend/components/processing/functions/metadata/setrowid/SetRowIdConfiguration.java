/*
 * Configuration of the Set Row Id function with no options of its own: all of them come from
 * FunctionConfiguration, and the generated equality includes the parent's fields.
 */
package org.talend.components.processing.functions.metadata.setrowid;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Documentation("Configuration of the Set Row Id function.")
public class SetRowIdConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 1L;
}
