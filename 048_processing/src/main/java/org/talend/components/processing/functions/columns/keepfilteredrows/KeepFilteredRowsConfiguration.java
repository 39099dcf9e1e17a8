/*
 * Configuration of the keep-filtered-rows function that declares no options; equality and hashing
 * come from FunctionConfiguration through callSuper, and without @Data it gets no generated
 * accessors.
 */
package org.talend.components.processing.functions.columns.keepfilteredrows;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * KeepFilteredRowsConfiguration provides the configuration for the {@link KeepFilteredRows} function.
 */
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Keep Filtered Rows function.")
public class KeepFilteredRowsConfiguration extends FunctionConfiguration {

    /**
     * Kept constant so earlier serialized configurations still deserialize.
     */
    private static final long serialVersionUID = -486215394028227377L;

}
