/*
 * Holds the settings for connecting to a Qlik Cloud tenant: a required host URL and a required API
 * key, shown one per row. The datastore can be checked through the action that
 * UIActionService.HEALTH_CHECK names.
 */
package org.talend.components.qlik.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.qlik.service.UIActionService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("QlikDatastore")
@Checkable(UIActionService.HEALTH_CHECK)
@GridLayout({ @GridLayout.Row("host"), @GridLayout.Row("apiKey") })
@Documentation("Qlik Cloud tenant connection.")
public class QlikDatastore implements Serializable {

    @Option
    @Required
    @Documentation("Tenant base URL, e.g. https://tenant.region.qlikcloud.com.")
    private String host;

    // Marked as a credential, so the UI treats it as a secret. The test's health check reports
    // "Authentication failed: check the API key." when it does not match.
    @Option
    @Required
    @Credential
    @Documentation("API key, sent as a bearer token.")
    private String apiKey;
}
