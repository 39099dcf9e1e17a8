/*
 * Configuration for the invalid-value clearing function: it adds no options of its own, so the
 * layout shows only the inherited fieldsToProcess option in one row. Lombok generates accessors,
 * and equality also compares the parent's fields.
 */
package org.talend.components.processing.functions.datacleansing.clearinvalid;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ClearInvalid function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess") })
@Data
@EqualsAndHashCode(callSuper = true)
public class ClearInvalidConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 2865484311003742886L;
}
