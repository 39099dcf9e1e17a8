/*
 * Describes one row of the output comments table, pairing a campaign field name with the comment
 * text written for it.
 */
package org.talend.components.datastewardship.output;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayouts({ @GridLayout({ @GridLayout.Row("fieldName"), @GridLayout.Row("fieldComment") }) })
@Documentation("Task Comments element.")
@Data
public class DSTaskComments implements Serializable {

    // "../../dataset" climbs out of this row and the comments list to reach the configuration's
    // dataset, so suggested field names follow that dataset.
    @Option
    @Suggestable(value = "CAMPAIGN_FIELDS_LIST", parameters = { "../../dataset" })
    @Documentation("Field name.")
    private String fieldName;

    @Option
    @Documentation("Field comment.")
    private String fieldComment;
}
