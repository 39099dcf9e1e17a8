/*
 * Holds the user name, password and security token of a Basic (SOAP login) connection. The two
 * secrets are marked as credentials so the UI masks them.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The password and the token share the second row, after the user name.
 */
@Data
@GridLayout({ //
        @GridLayout.Row({ "userName" }), //
        @GridLayout.Row({ "password", "securityKey" }) //
})
@Documentation("User name, password and security token of a Basic (SOAP login) connection.")
public class BasicConnectionProperties implements Serializable {

    @Option
    @Documentation("User name.")
    private String userName;

    // Kept separate from the token; the two are joined only at login.
    @Option
    @Credential
    @Documentation("Password.")
    private String password;

    // The login call gets the password followed by this token.
    @Option
    @Credential
    @Documentation("Security token.")
    private String securityKey;
}
