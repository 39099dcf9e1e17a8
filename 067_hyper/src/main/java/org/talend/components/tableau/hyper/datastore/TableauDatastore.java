/*
 * Connection settings for a Tableau server: the URL, an optional site, and one of two credential
 * blocks chosen by the authentication method. The health-check action named in Checkable validates
 * these settings. Datasets pass this object as a parameter to their project and data source
 * suggestion actions.
 */
package org.talend.components.tableau.hyper.datastore;

import static lombok.AccessLevel.PRIVATE;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Accessors(chain = true)
@Checkable("ACTION_HEALTH_CHECK")
@DataStore("TableauDatastore")
@FieldDefaults(level = PRIVATE)
@GridLayout(names = "Main", value = {
        @GridLayout.Row("serverUrl"),
        @GridLayout.Row("site"),
        @GridLayout.Row("authMethod"),
        @GridLayout.Row("basicAuth"),
        @GridLayout.Row("accessTokenAuth"),
})
@Documentation("Tableau connection.")
public class TableauDatastore implements Serializable {

    @Option
    @Required
    @Documentation("Tableau URL used for connection.")
    private String serverUrl;

    @Option
    @Documentation("Site-name refers to the name of your sandbox, " + "if you are using your Developer Program sandbox. "
            + "If you are signing in to Tableau Server uses the site name. "
            + "If you use the default site, leave the url value empty.")
    private String site;

    // Defaults to BASIC, so the username and password block is the one shown at first.
    @Option
    @Required
    @Documentation("Authentication method.")
    private AuthMethod authMethod = AuthMethod.BASIC;

    // Active only while authMethod is BASIC; the field stays in the object whatever the method.
    @Option
    @ActiveIf(target = "authMethod", value = "BASIC")
    @Documentation("Username and password authentication.")
    private BasicAuth basicAuth;

    // Active only while authMethod is TOKEN, which makes it the alternative to basicAuth.
    @Option
    @ActiveIf(target = "authMethod", value = "TOKEN")
    @Documentation("Access token authentication.")
    private AccessTokenAuth accessTokenAuth;

    // The constant names must match the ActiveIf values above, because those conditions compare
    // against the enum name as text.
    public enum AuthMethod {
        BASIC,
        TOKEN
    }
}
