/*
 * Holds the connection settings of the Google Analytics components: the authentication method, the
 * service-account JSON when that method is chosen, and a read timeout under the Advanced layout.
 * The class is at version 2, so configurations saved at version 1 first go through
 * GADatastoreMigration, which AnalyticsJobsTest shows filling authType.
 */
package org.talend.components.google.analytics.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.google.analytics.migration.GADatastoreMigration;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Version(value = 2, migrationHandler = GADatastoreMigration.class)
@DataStore("GoogleAnalyticsDatastore")
@Checkable("GA_HEALTH_CHECK")
@GridLayouts({@GridLayout({@GridLayout.Row("authType"),
                           @GridLayout.Row("jsonCredentials")}),
        @GridLayout(names = "Advanced", value = {@GridLayout.Row("readTimeout")})})
@Data
@Documentation("Google Analytics connection configuration.")
public class GADatastore implements Serializable {

    // Constant names are referenced as strings by @DefaultValue, @ActiveIf and the migration.
    public enum AuthType {
        SERVICE_ACCOUNT_KEY,
        APPLICATION_DEFAULT_CREDENTIALS
    }

    private static final long serialVersionUID = 1L;

    // Shown only when the UI scope is studio; elsewhere the SERVICE_ACCOUNT_KEY default stays in
    // place.
    @Option
    @Documentation("Authentication method.")
    @DefaultValue("SERVICE_ACCOUNT_KEY")
    @ActiveIf(target = "ui.scope", value = "studio")
    private AuthType authType = AuthType.SERVICE_ACCOUNT_KEY;

    // Hidden unless authType is SERVICE_ACCOUNT_KEY; @Credential marks it as a secret field in the
    // UI.
    @Option
    @Credential
    @Documentation("Google credentials (JSON).")
    @ActiveIf(target = "authType", value = "SERVICE_ACCOUNT_KEY")
    private String jsonCredentials;

    // Both the default and the initializer are -1, so an instance built in code and one filled
    // from the UI default agree.
    @DefaultValue("-1")
    @Option
    @Documentation("Read timeout in milliseconds.")
    private Integer readTimeout = -1;
}
