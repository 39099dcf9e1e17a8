/*
 * Settings for the DeleteNegativeValues function. It declares only a serial version, so its equals
 * and hashCode rest wholly on FunctionConfiguration, and the layout shows fieldsToProcess alone.
 */
package org.talend.components.processing.functions.datacleansing.deletenegativevalues;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Data
@GridLayout(@GridLayout.Row("fieldsToProcess"))
@Documentation("Configuration of the DeleteNegativeValues function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
public class DeleteNegativeValuesConfiguration extends FunctionConfiguration {

    /**
     * Set explicitly, so the serialized form's version does not depend on a computed default.
     */
    private static final long serialVersionUID = 395414112108281214L;
}
