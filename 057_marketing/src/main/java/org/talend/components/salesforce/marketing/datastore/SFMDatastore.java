/*
 * Holds the connection settings for Salesforce Marketing Cloud (a subdomain, an auth mode and the
 * credentials for that mode) and derives the SOAP and auth endpoint URLs from the subdomain. Each
 * URL pattern comes from a system property if one is set, else from an environment variable, else
 * from the cloud default, and the subdomain then fills the pattern's %s. Only the credentials
 * group whose ActiveIf value matches authMode is shown.
 */
package org.talend.components.salesforce.marketing.datastore;

import static lombok.AccessLevel.PRIVATE;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Version(1)
@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
@DataStore("SalesforceMarketingDatastore")
@GridLayout({
        @GridLayout.Row({"subdomain"}),
        @GridLayout.Row({"authMode"}),
        @GridLayout.Row({"accessToken"}),
        @GridLayout.Row("usernameToken")
})
@Checkable("HEALTH_CHECK_SALESFORCE_MARKETING")
@Documentation("Salesforce Marketing Connection.")
public class SFMDatastore implements Serializable {

    private static final long serialVersionUID = 1;

    // Kept equal to the @Version(1) value on the class.
    public static final int VERSION = 1;

    @Option
    @Documentation("Salesforce Marketing Cloud Subdomain.")
    private String subdomain;

    // The field initialiser and @DefaultValue both choose ACCESS_TOKEN, so instances built in code
    // and in the UI start the same way.
    @Option
    @DefaultValue("ACCESS_TOKEN")
    @Documentation("Auth mode.")
    private AuthMode authMode = AuthMode.ACCESS_TOKEN;

    @Option
    @ActiveIf(target = "authMode", value = "ACCESS_TOKEN")
    @Documentation("Access Token authentication.")
    private AccessToken accessToken;

    @Option
    @ActiveIf(target = "authMode", value = "USERNAME_TOKEN")
    @Documentation("User name authentication.")
    private UsernameToken usernameToken;

    public String soapUrl() {
        return String.format(urlPattern("sfm.soap.url", "SFM_SOAP_URL", "https://%s.soap.marketingcloudapis.com/"), subdomain);
    }

    public String authUrl() {
        // Resolved the same way as soapUrl but with its own property and variable, so each
        // endpoint can be redirected on its own.
        return String.format(urlPattern("sfm.auth.url", "SFM_AUTH_URL", "https://%s.auth.marketingcloudapis.com/"), subdomain);
    }

    /**
     * The URL pattern (%s: the subdomain) that the system property or else the environment variable sets, e.g.
     * "http://127.0.0.1:8080/%s/soap/" for a server on this machine; else the cloud's.
     */
    private static String urlPattern(final String property, final String variable, final String cloud) {
        // The environment variable is only the default for the property lookup, so a property set
        // to an empty string hides the variable, and the next line then falls back to the cloud
        // pattern.
        final String value = System.getProperty(property, System.getenv(variable));
        // An absent or empty value falls back to the cloud pattern.
        return value == null || value.isEmpty() ? cloud : value;
    }

    @GridLayout({
            @GridLayout.Row({"clientId", "clientSecret"})
    })
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class AccessToken implements Serializable {

        @Option
        @Documentation("Client ID.")
        private String clientId;

        // @Credential marks the secret so the UI masks it.
        @Option
        @Credential
        @Documentation("Client secret.")
        private String clientSecret;
    }

    @GridLayout({
            @GridLayout.Row({"username", "password"})
    })
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class UsernameToken implements Serializable {

        @Option
        @Documentation("Username.")
        private String username;

        // Masked in the UI like the client secret.
        @Option
        @Credential
        @Documentation("Password.")
        private String password;
    }

    // The constant names must match the ActiveIf values and the DefaultValue string used above,
    // which refer to them by text.
    public enum AuthMode {
        ACCESS_TOKEN,
        USERNAME_TOKEN
    }
}
