/*
 * Settings for the negate function. It adds no options, and its form shows the inherited
 * fieldsToProcess and createNewField options on separate rows. Lombok's generated equality also
 * compares the superclass fields.
 */
package org.talend.components.processing.functions.math.negate;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Negate Numbers function.")
@GridLayout({ @GridLayout.Row({ "fieldsToProcess" }), @GridLayout.Row({ "createNewField" }) })
@Data
@EqualsAndHashCode(callSuper = true)
public class NegateNumbersConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 5357406348356985129L;
}
