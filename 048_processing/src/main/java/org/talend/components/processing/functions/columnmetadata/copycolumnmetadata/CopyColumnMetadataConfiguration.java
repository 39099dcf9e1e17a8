/*
 * Holds the settings of the CopyColumnMetadata function. It adds no options to
 * FunctionConfiguration, and its layout shows only the inherited fieldsToProcess row.
 */
package org.talend.components.processing.functions.columnmetadata.copycolumnmetadata;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Icon.IconType;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * callSuper = true lets equals and hashCode take the parent's options into account; otherwise all
 * instances would be equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Icon(custom = "dataprep-processor", value = IconType.CUSTOM)
@Documentation("Configuration of the CopyColumnMetadata function.")
@GridLayout(@GridLayout.Row("fieldsToProcess"))
public class CopyColumnMetadataConfiguration extends FunctionConfiguration {

    /**
     * Fixed so serialized configurations keep matching this class.
     */
    private static final long serialVersionUID = 4460674663070495345L;
}
