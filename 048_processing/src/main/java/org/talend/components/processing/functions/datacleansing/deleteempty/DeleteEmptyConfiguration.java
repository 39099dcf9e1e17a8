/*
 * Settings for the DeleteEmpty function, which adds no option of its own. The layout shows a
 * single row with fieldsToProcess, a name this class does not declare. The Lombok equals and
 * hashCode also compare the superclass fields.
 */
package org.talend.components.processing.functions.datacleansing.deleteempty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Data
@GridLayout(@GridLayout.Row({ "fieldsToProcess" }))
@Documentation("Configuration of the DeleteEmpty function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
public class DeleteEmptyConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 4266437564718994754L;
}
