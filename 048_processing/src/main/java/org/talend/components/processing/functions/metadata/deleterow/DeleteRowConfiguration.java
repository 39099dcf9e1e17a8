/*
 * Configuration for the delete-row function; it carries the ids of the rows to remove, and Lombok
 * supplies accessors plus equality that also compares the parent's fields.
 */
package org.talend.components.processing.functions.metadata.deleterow;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Delete row function.")
@Data
@EqualsAndHashCode(callSuper = true)
public class DeleteRowConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 6272464846861789374L;

    @Option
    @Required
    @Documentation("The rowId to delete.")
    private Long[] rowsToProcess;

}
