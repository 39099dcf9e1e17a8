/*
 * Holds the settings of the JWT bearer flow, namely the issuer, subject, audience and lifetime
 * claims of the assertion, and where to find its signing key. The assertion is signed with the key
 * stored under certificateAlias in the key store, opened with keyStorePassword.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ //
        @GridLayout.Row({ "issuer", "subject" }), //
        @GridLayout.Row({ "audience", "expirationTime" }), //
        @GridLayout.Row({ "keyStore", "keyStorePassword" }), //
        @GridLayout.Row({ "certificateAlias" }) //
})
@Documentation("JWT bearer flow: the claims of the assertion and the key store holding the signing key.")
public class JWTAuthenticationProperties implements Serializable {

    @Option
    @Documentation("Issuer: the client id of the connected app.")
    private String issuer;

    @Option
    @Documentation("Subject: the user name.")
    private String subject;

    // The field initializer repeats the @DefaultValue so that code-built instances get the same
    // audience as the UI.
    @Option
    @DefaultValue("https://login.salesforce.com")
    @Documentation("Audience.")
    private String audience = "https://login.salesforce.com";

    // 300 seconds means the assertion expires five minutes after it is issued.
    @Option
    @DefaultValue("300")
    @Documentation("Lifetime of the assertion in seconds.")
    private int expirationTime = 300;

    // The file path must point to a JKS or PKCS12 store. The key store password opens it and
    // certificateAlias selects the key inside.
    @Option
    @Documentation("Path of the key store (JKS or PKCS12) holding the signing key.")
    private String keyStore;

    @Option
    @Credential
    @Documentation("Key store password.")
    private String keyStorePassword;

    @Option
    @Documentation("Alias of the key in the key store.")
    private String certificateAlias;
}
