/*
 * Configuration of the delete-field function that declares no options of its own; with callSuper
 * set, Lombok makes equality and hashing depend on the FunctionConfiguration state.
 */
package org.talend.components.processing.functions.columns.deletefield;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The DeleteFieldConfiguration provides the configuration for the {@link DeleteField} function.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Delete column function.")
public class DeleteFieldConfiguration extends FunctionConfiguration {

    /**
     * Kept constant so earlier serialized instances still deserialize.
     */
    private static final long serialVersionUID = 5183739413858523708L;
}
