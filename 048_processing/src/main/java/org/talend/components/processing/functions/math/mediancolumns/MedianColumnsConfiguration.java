/*
 * Configuration for the median-of-columns function, which adds no settings of its own to the base
 * function configuration.
 */
package org.talend.components.processing.functions.math.mediancolumns;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Only the inherited fieldsToProcess setting is laid out, on a single row, and equality also
 * compares the inherited state.
 */
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the MedianColumns function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }) })
public class MedianColumnsConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 5830160483483738240L;
}
