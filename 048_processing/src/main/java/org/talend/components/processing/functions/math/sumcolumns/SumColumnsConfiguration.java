/*
 * Configuration for summing columns, with no settings of its own beyond the inherited
 * fieldsToProcess.
 */
package org.talend.components.processing.functions.math.sumcolumns;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the SumColumns function.")
@GridLayout(@GridLayout.Row({ "fieldsToProcess" }))
@EqualsAndHashCode(callSuper = true)
public class SumColumnsConfiguration extends FunctionConfiguration {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -2165386427933032991L;

}
