/*
 * Configuration for the min-of-columns function, which adds no settings beyond the base function
 * configuration.
 */
package org.talend.components.processing.functions.math.mincolumns;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Only fieldsToProcess is laid out, and equality also includes the inherited state.
 */
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the MinColumns function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }) })
public class MinColumnsConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -7049805442326962202L;

}
