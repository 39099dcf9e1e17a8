/*
 * Configuration of the delete-filtered-rows function that declares no options; without @Data no
 * accessors or toString are generated here, and equality defers to FunctionConfiguration through
 * callSuper.
 */
package org.talend.components.processing.functions.columns.deletefilteredrows;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * DeleteFilteredRowsConfiguration provides the configuration for the {@link DeleteFilteredRows} function.
 */
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Delete Filtered Rows function.")
public class DeleteFilteredRowsConfiguration extends FunctionConfiguration {

    /**
     * Changing this breaks deserialization of earlier serialized instances.
     */
    private static final long serialVersionUID = -4700250776061336234L;

}
