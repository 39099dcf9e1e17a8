/*
 * Holds the dataset settings for a password request: the connection, the application ID and the
 * safe name. The source in this document sends these as the AppID and Safe query parameters.
 * Lombok's @Data generates the getters that translateConfiguration reads.
 */
package org.talend.components.cyberark.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.cyberark.datastore.CyberarkRestDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("CyberarkCCPDataset")
@GridLayouts({
        // The main layout shows the connection and both required fields. The Advanced layout lists
        // only datastore, so the dataset adds no advanced field of its own.
        @GridLayout({ @GridLayout.Row("datastore"), @GridLayout.Row("appId"), @GridLayout.Row("safe") }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("datastore")
        })
})
@Documentation("Cyberark CCP dataset.")
public class CyberarkRestDataset implements Serializable {

    @Option
    @Documentation("The cyberark rest connection.")
    private CyberarkRestDatastore datastore;

    @Option
    @Required
    @Documentation("Specify the unique ID of the application issuing the password request.")
    private String appId;

    @Option
    @Required
    @Documentation("Specify the name of the Safe where the password is stored.")
    private String safe;
}
