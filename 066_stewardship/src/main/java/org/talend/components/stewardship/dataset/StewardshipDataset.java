/*
 * Dataset configuration that binds a stewardship connection to a single sprint.
 * RequestBuilder.buildBaseRequestConfig reads its datastore to get the base URL, the bearer token
 * and the retry count.
 */
package org.talend.components.stewardship.dataset;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.stewardship.datastore.StewardshipDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.meta.Documentation;

@DataSet("StewardshipDataset")
@GridLayouts(
{
        // The main form shows the connection and then the sprint; the advanced form lists only the
        // connection.
        @GridLayout(
                {
                    @GridLayout.Row({"datastore"}),
                    @GridLayout.Row({"sprint"}),
                    }
                ),
        @GridLayout(
                names = {GridLayout.FormType.ADVANCED},
            value =
                {
                    @GridLayout.Row({"datastore"}),
                    }
                
        )
    }
)
@Documentation("Stewardship dataset.")
@Getter
@Setter
@Accessors(chain = true)
public class StewardshipDataset implements Serializable {

    @Option
    @Documentation("Stewardship connection.")
    private StewardshipDatastore datastore;

    // Suggestions come from the ListSprints action, which receives the datastore option as its
    // parameter. The field is required but read-only in the form.
    @Suggestable(value = "ListSprints", parameters = {
            "datastore"
    })
    @Option
    @Required
    @ReadOnly
    @Documentation("Sprint name.")
    private String sprint;
}
