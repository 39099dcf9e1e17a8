/*
 * Holds the data stewardship connection settings, a URL and a personal access token, shown as two
 * grid rows, and lets the form verify the connection through the named health-check action.
 */
package org.talend.components.datastewardship.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Version(1)
@DataStore("DSDataStore")
@GridLayout({ @GridLayout.Row("url"), @GridLayout.Row("personalAccessToken") })
@Checkable("ACTION_BASIC_HEALTH_CHECK")
@Documentation("Data stewardship connection.")
@Data
public class DSDataStore implements Serializable {

    @Option
    @Documentation("URL of data stewardship.")
    private String url;

    // Credential marks the token as sensitive, so the form masks it rather than showing plain
    // text.
    @Option
    @Credential
    @Documentation("Personal access token.")
    private String personalAccessToken;

}
