/*
 * Holds the SSL mutual-authentication settings nested in the connection configuration. mutualAuth
 * gates the keystore path and password, which also require the enclosing connection's authType to
 * be Basic, reached through a relative path. Both strings are null until set.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ //
        @GridLayout.Row({ "mutualAuth" }), //
        @GridLayout.Row({ "keyStorePath" }), //
        @GridLayout.Row({ "keyStorePwd" }) //
})
public class SalesforceSSLProperties implements Serializable {

    @Option
    @Documentation("Specifies if mutual authentication is enabled.")
    private boolean mutualAuth;

    // Both conditions must hold, so under OAuth the path stays hidden even with mutualAuth on.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "mutualAuth", value = "true"), //
            @ActiveIf(target = "../../authType", value = "Basic") //
    })
    @Documentation("Path to the keystore file for mutual authentication (Basic auth only).")
    private String keyStorePath;

    // Uses the same two conditions as keyStorePath, and the Credential annotation marks the value
    // as a secret for the UI.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "mutualAuth", value = "true"), //
            @ActiveIf(target = "../../authType", value = "Basic") //
    })
    @Credential
    @Documentation("Password for accessing the keystore for mutual authentication (Basic auth only).")
    private String keyStorePwd;
}
