/*
 * Holds the settings for the multi-column max. It has no fields of its own, only the inherited
 * fieldsToProcess is laid out, and callSuper makes equality include the parent's fields.
 */
package org.talend.components.processing.functions.math.maxcolumns;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the MaxColumns function.")
@GridLayout(@GridLayout.Row("fieldsToProcess"))
@EqualsAndHashCode(callSuper = true)
public class MaxColumnsConfiguration extends FunctionConfiguration {

    /**
     * Fixed serialization id for the serialized settings.
     */
    private static final long serialVersionUID = 8043903830682848074L;

}
