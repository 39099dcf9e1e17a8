/*
 * Configuration for replacing a cell's value; it names the target rows, an optional original value
 * and the required replacement, and Lombok supplies accessors plus equality that include the
 * parent's fields.
 */
package org.talend.components.processing.functions.metadata.replacecellvalue;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Replace value function.")
@Data
@EqualsAndHashCode(callSuper = true)
public class ReplaceCellValueConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 6272464846861789374L;

    /**
     * Ids of the target rows, held as boxed Longs, so single entries may be null.
     */
    @Option
    @Required
    @Documentation("The target row's id.")
    private Long[] rowsToProcess;

    @Option
    @Documentation("The original value.")
    private String originalValue;

    /**
     * The mandatory replacement text.
     */
    @Option
    @Required
    @Documentation("The value used to replace.")
    private String replaceCellValue;

}
