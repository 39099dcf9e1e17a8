/*
 * Configuration for ComputeLength that adds no options of its own; the layout shows only the
 * inherited fieldsToProcess selector, and Lombok generates equality that includes the parent's
 * fields.
 */
package org.talend.components.processing.functions.strings.computelength;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout(@GridLayout.Row({ "fieldsToProcess" }))
@Documentation("Configuration of the ComputeLength function.")
public class ComputeLengthConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 5183739413858523708L;

}
