/*
 * Holds the Salesforce connection settings as a serializable datastore, with Lombok generating
 * accessors, equals, hashCode and toString. Two grid layouts split the options into a main tab and
 * an Advanced tab, and ActiveIf conditions show each option only when related values match.
 * authType chooses between the basic and OAuth/JWT blocks, and several options also test values
 * such as isBulkExec and queryMode that sit outside this class and are reached through relative
 * paths. The endpoint, SSL and proxy settings are nested option classes.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Updatable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts(value = { //
        @GridLayout({ //
                // Row strings are field names of this class, so renaming a field means renaming it
                // in these rows too.
                @GridLayout.Row({ "authType", "oauth2FlowType" }), //
                @GridLayout.Row({ "endpointConfig", "apiVersion" }), //
                @GridLayout.Row({ "basicConnection" }), //
                @GridLayout.Row({ "jwtAuthProperties" }), //
                @GridLayout.Row({ "sslProperties" }) //
        }), //
        @GridLayout(names = "Advanced", value = { //
                @GridLayout.Row({ "bulkConnection" }), //
                @GridLayout.Row({ "reuseSession" }), //
                @GridLayout.Row({ "sessionDirectory" }), //
                @GridLayout.Row({ "needCompression" }), //
                @GridLayout.Row({ "httpTraceMessage" }), //
                @GridLayout.Row({ "httpChunked" }), //
                @GridLayout.Row({ "clientId" }), //
                @GridLayout.Row({ "timeout" }), //
                @GridLayout.Row({ "useProxy" }), //
                @GridLayout.Row({ "proxyProperties" }) //
        }) //
})
@Documentation("The datastore to connect salesforce.")
public class SFConnectionConfig implements Serializable {

    // The Talend ACTION_DEFAULT_URL update action can refresh this block; it receives the
    // enclosing configuration ("..") as its parameter, and its trigger is placed after the
    // endpoint field.
    @Option
    @Updatable(value = "ACTION_DEFAULT_URL", parameters = "..", after = "endpoint")
    @Documentation("Salesforce endpoint configuration.")
    private SFEndpointConfig endpointConfig = new SFEndpointConfig();

    // ActiveIf conditions compare this value as the strings "OAuth" and "Basic", so enum constant
    // names must keep those spellings; the default is set both in the annotation and the
    // initializer and they must agree.
    @Option
    @Documentation("Authentication type.")
    @DefaultValue("OAuth")
    private AuthenticationType authType = AuthenticationType.OAuth;

    // Has no initializer, so it stays null until set, even though it is only shown for Basic
    // authentication.
    @Option
    @ActiveIf(target = "authType", value = "Basic")
    @Documentation("Basic authentication properties.")
    private BasicConnectionProperties basicConnection;

    @Option
    @DefaultValue("JWT_Flow")
    @ActiveIf(target = "authType", value = "OAuth")
    @Documentation("Authentication type.")
    private OAuth2FlowType oauth2FlowType = OAuth2FlowType.JWT_Flow;

    // Shown only when both hold. For example, OAuth with a flow other than JWT_Flow hides it, and
    // so does Basic.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "authType", value = "OAuth"), //
            @ActiveIf(target = "oauth2FlowType", value = "JWT_Flow") //
    })
    @Documentation("JWT authentication properties.")
    private JWTAuthenticationProperties jwtAuthProperties;

    // Offered only when the UI scope is the studio connection component.
    @Option
    @ActiveIf(target = "ui.scope", value = "studio.component.connection")
    @Documentation("Specifies if bulk connection is enabled.")
    private boolean bulkConnection;

    // Shown only if every condition holds: not a bulk exec, Basic auth, bulk connection off, and
    // queryMode neither Bulk nor BulkV2.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "../../../../isBulkExec", value = "false"), //
            @ActiveIf(target = "authType", value = "Basic"), //
            @ActiveIf(target = "bulkConnection", value = "false"), //
            @ActiveIf(target = "../../../../queryMode", value = "Bulk", negate = true), //
            @ActiveIf(target = "../../../../queryMode", value = "BulkV2", negate = true) //
    })
    @Documentation("Specifies if session reuse is enabled.")
    private boolean reuseSession;

    // Repeats the five reuseSession conditions and adds reuseSession true, so any change to those
    // conditions must be copied here.
    @Option
    @Path(Path.Type.DIRECTORY)
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "../../../../isBulkExec", value = "false"), //
            @ActiveIf(target = "authType", value = "Basic"), //
            @ActiveIf(target = "bulkConnection", value = "false"), //
            @ActiveIf(target = "../../../../queryMode", value = "Bulk", negate = true), //
            @ActiveIf(target = "../../../../queryMode", value = "BulkV2", negate = true), //
            @ActiveIf(target = "reuseSession", value = "true") //
    })
    @Documentation("Specifies the directory for session management.")
    private String sessionDirectory;

    @Option
    @Documentation("Specifies if compression is needed for the connection.")
    private boolean needCompression;

    // The boxed Integer can be null, unlike the primitive flags; the default 6000 is set in both
    // the annotation and the initializer.
    @Option
    @DefaultValue("6000")
    @Documentation("Specifies the timeout value for the connection.")
    private Integer timeout = 6000;

    // Hidden when queryMode is Query, or when any of the output, updated/deleted or
    // server-timestamp flags of the outer configuration is true.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "../../../../queryMode", value = "Query", negate = true), //
            @ActiveIf(target = "../../../../isOutput", value = "false"), //
            @ActiveIf(target = "../../../../isGetUpdatedDeleted", value = "false"), //
            @ActiveIf(target = "../../../../isGetServerTimestamp", value = "false") //
    })
    @Documentation("Specifies if HTTP trace messages are enabled for bulk connection.")
    private boolean httpTraceMessage;

    // Negating "true" on bulkConnection has the same effect as requiring false. It is hidden for
    // bulk exec and for Bulk or BulkV2 query modes, and defaults to on.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "../../../../isBulkExec", value = "false"), //
            @ActiveIf(target = "bulkConnection", value = "true", negate = true), //
            @ActiveIf(target = "../../../../queryMode", value = "Bulk", negate = true), //
            @ActiveIf(target = "../../../../queryMode", value = "BulkV2", negate = true) //
    })
    @DefaultValue("true")
    @Documentation("Specifies if HTTP chunked transfer encoding is enabled.")
    private boolean httpChunked = true;

    @Option
    @Documentation("Specifies the client ID for authentication.")
    private String clientId;

    // Kept as a string and shown only for OAuth; the default "64.0" appears in both places.
    @Option
    @ActiveIf(target = "authType", value = "OAuth")
    @DefaultValue("64.0")
    @Documentation("Specifies the API version for JWT authentication.")
    private String apiVersion = "64.0";

    @Option
    @Documentation("SSL/TLS properties for mutual authentication.")
    private SalesforceSSLProperties sslProperties;

    @Option
    @Documentation("Specifies if a proxy should be used.")
    private boolean useProxy;

    // Stays null unless set, and is shown only while useProxy is true.
    @Option
    @ActiveIf(target = "useProxy", value = "true")
    @Documentation("Proxy properties.")
    private ProxyProperties proxyProperties;
}
