/*
 * Settings for the DeleteInvalid function, with no options beyond those of FunctionConfiguration.
 * The single layout row shows fieldsToProcess. Because equality includes the superclass, two
 * instances are equal only when their inherited settings match.
 */
package org.talend.components.processing.functions.datacleansing.deleteinvalid;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Data
@GridLayout(@GridLayout.Row("fieldsToProcess"))
@Documentation("Configuration of the DeleteInvalid function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
public class DeleteInvalidConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -2955192917414813093L;
}
