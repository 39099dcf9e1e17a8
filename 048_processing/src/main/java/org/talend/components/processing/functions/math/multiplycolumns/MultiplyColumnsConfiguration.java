/*
 * Settings for the column product. It declares no options of its own, and its form shows only the
 * inherited fieldsToProcess option, with no choice of creating a new field. Equality also compares
 * the superclass fields.
 */
package org.talend.components.processing.functions.math.multiplycolumns;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the MultiplyColumns function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }) })
@EqualsAndHashCode(callSuper = true)
public class MultiplyColumnsConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 8558188476854801401L;
}
