/*
 * Configuration for the tangent function; it declares no options of its own and only lays out
 * fieldsToProcess and createNewField, one per row, so those options must come from the parent
 * class.
 */
package org.talend.components.processing.functions.math.tan;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Tan Numbers function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
@Data
@EqualsAndHashCode(callSuper = true)
public class TanConfiguration extends NewFieldConfiguration {

    // A fixed serial id keeps serialized configurations readable as long as the value stays
    // unchanged.
    private static final long serialVersionUID = 6179370890479562422L;

}
