/*
 * Connection options for Box, registered as the BoxDatastore data store. authenticationType
 * chooses between a developer token and the client-credentials trio of client ID, secret and
 * enterprise ID, and only the chosen set is shown and required. The API and upload URLs sit in the
 * advanced form.
 */
package org.talend.components.box.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("BoxDatastore")
@GridLayout(names = GridLayout.FormType.MAIN, value = { @GridLayout.Row({ "authenticationType" }), @GridLayout.Row({ "accessToken" }),
        @GridLayout.Row({ "clientId", "clientSecret" }), @GridLayout.Row({ "enterpriseId" }) })
@GridLayout(names = GridLayout.FormType.ADVANCED, value = { @GridLayout.Row({ "apiUrl" }), @GridLayout.Row({ "uploadUrl" }) })
@Documentation("Connection to Box.")
public class BoxDatastore implements Serializable {

    public enum AuthenticationType {
        DEVELOPER_TOKEN,
        CLIENT_CREDENTIALS
    }

    @Option
    @Documentation("How the connection signs in.")
    private AuthenticationType authenticationType = AuthenticationType.DEVELOPER_TOKEN;

    @Option
    @Credential
    @Required
    @ActiveIf(target = "authenticationType", value = "DEVELOPER_TOKEN")
    @Documentation("Developer token (access token).")
    private String accessToken;

    @Option
    @Required
    @ActiveIf(target = "authenticationType", value = "CLIENT_CREDENTIALS")
    @Documentation("Client ID of the Box application.")
    private String clientId;

    @Option
    @Credential
    @Required
    @ActiveIf(target = "authenticationType", value = "CLIENT_CREDENTIALS")
    @Documentation("Client secret of the Box application.")
    private String clientSecret;

    // Client-credentials sign-in in the tests sends enterprise ID 1 with client app and secret
    // secret.
    @Option
    @Required
    @ActiveIf(target = "authenticationType", value = "CLIENT_CREDENTIALS")
    @Documentation("Enterprise ID whose service account is used.")
    private String enterpriseId;

    // The tests point both URLs at the local server; the client-credentials actions set only
    // apiUrl.
    @Option
    @Documentation("Base URL of the Box API (empty: Box's own).")
    private String apiUrl;

    @Option
    @Documentation("Base URL of the Box upload API (empty: Box's own).")
    private String uploadUrl;
}
