/*
 * Holds the settings for assuming a role with a web identity token: the role ARN, a session name
 * and the token file path, each on its own UI row. A copy constructor duplicates another instance
 * field by field.
 */
package org.talend.components.awsv2.common.connection;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@GridLayout({ @GridLayout.Row({ "roleArn" }), @GridLayout.Row({ "roleSessionName" }),
        @GridLayout.Row({ "webIdentityTokenFile" }) })
public class WebTokenCredentialConfiguration implements Serializable {

    // Passed as given to the web identity provider's roleArn.
    @Option
    @Documentation("ARN of the role to assume with the web identity token.")
    private String roleArn;

    // A blank value is replaced by a default session name where the provider is built.
    @Option
    @Documentation("Name of the role session.")
    private String roleSessionName;

    // Marked as a path widget. The provider builder only receives it when it is not blank.
    @Option
    @Path
    @Documentation("File holding the web identity token.")
    private String webIdentityTokenFile;

    // A null source gives an empty configuration.
    public WebTokenCredentialConfiguration(final WebTokenCredentialConfiguration other) {
        // The fields then stay null, as with the no-argument constructor.
        if (other == null) {
            return;
        }
        // Strings are immutable, so copying the references is enough for an independent copy.
        this.roleArn = other.roleArn;
        this.roleSessionName = other.roleSessionName;
        this.webIdentityTokenFile = other.webIdentityTokenFile;
    }
}
