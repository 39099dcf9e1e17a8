/*
 * Configures a data stewardship dataset as a datastore connection plus a campaign name and type,
 * shown one per row in the form grid. Lombok generates the accessors, and Serializable lets the
 * configuration travel with the component.
 */
package org.talend.components.datastewardship.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.datastewardship.common.CampaignType;
import org.talend.components.datastewardship.datastore.DSDataStore;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Version(1)
@DataSet("DSDataset")
@GridLayout({
        @GridLayout.Row({ "datastore" }),
        @GridLayout.Row({ "campaignName" }),
        @GridLayout.Row({ "campaignType" })
})
@Documentation("Data stewardship dataset.")
@Data
public class DSDataset implements Serializable {

    @Option
    @Documentation("Data stewardship datastore.")
    private DSDataStore datastore;

    // The suggestion action receives the sibling datastore option as its parameter, so the
    // proposed campaign names depend on the connection filled in above.
    @Option
    @Suggestable(value = "LIST_CAMPAIGNS", parameters = "../datastore")
    @Documentation("The name of campaign.")
    private String campaignName;

    @Option
    @Documentation("The type of the campaign.")
    private CampaignType campaignType;
}
