/*
 * Configuration for the fill-empty-from-above function that adds no options of its own; its form
 * shows one row, fieldsToProcess, and Lombok generates accessors, equals, hashCode and toString.
 */
package org.talend.components.processing.functions.datacleansing.fillemptyfromabove;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Fill Empty From Above function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }) })
@Data
@EqualsAndHashCode(callSuper = true)
public class FillEmptyFromAboveConfiguration extends FunctionConfiguration {

    // Fixed so that serialized instances stay compatible as long as the class shape is unchanged.
    private static final long serialVersionUID = 2196281287165527725L;
}
