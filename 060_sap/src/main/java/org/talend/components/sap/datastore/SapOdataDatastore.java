/*
 * Holds the connection settings for an SAP OData service: protocol version, root URL, basic
 * credentials, catalog service discovery, timeouts and an optional proxy. Lombok @Data generates
 * the accessors. The two grid layouts split the fields into a main panel and an Advanced panel.
 */
package org.talend.components.sap.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.http.configuration.auth.Basic;
import org.talend.components.http.configuration.proxy.ProxyConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Updatable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("SapOdata")
@GridLayouts({ //
        @GridLayout({ @GridLayout.Row({ "version" }), //
                @GridLayout.Row({ "rootUrl" }), //
                @GridLayout.Row({ "basicAuth" }), //
                @GridLayout.Row({ "catalogService" }) }),
        @GridLayout(names = { "Advanced" }, value = {
                @GridLayout.Row("connectionTimeout"), //
                @GridLayout.Row("receiveTimeout"), //
                @GridLayout.Row("useProxy"), //
                @GridLayout.Row("proxyConfig")
        }) //
})
@Documentation("DataStore configuration for SAP OData services.")
public class SapOdataDatastore implements Serializable {

    // The field initializer matches @DefaultValue, so an instance built in code also starts on V4.
    @Option
    @Documentation("Select the OData protocol version (V2 or V4).")
    @DefaultValue("V4")
    private Version version = Version.V4;

    // The ".." parameter passes the enclosing datastore to the ACTION_GUESS_CATALOG_SERVICE_PATH
    // action, so the action can see the root URL and credentials when it refreshes this block.
    @Option
    @Documentation("Catalog service discovery configuration.")
    @Updatable(value = "ACTION_GUESS_CATALOG_SERVICE_PATH", parameters = { ".." })
    private CatalogService catalogService = new CatalogService();

    @Option
    @Required
    @Documentation("Root URL of the SAP OData service.")
    private String rootUrl;

    @Option
    @Required
    @Documentation("Basic authentication credentials.")
    private Basic basicAuth;

    // Given in milliseconds and kept at 0 or above; the default of 30000 is 30 seconds.
    @Min(0.0)
    @Option
    @Required
    @Documentation("Connection timeout (ms).")
    @DefaultValue("30000")
    private Integer connectionTimeout = 30000;

    // Given in milliseconds and kept at 0 or above; the default of 120000 is two minutes.
    @Min(0.0)
    @Option
    @Required
    @Documentation("Read timeout (ms).")
    @DefaultValue("120000")
    private Integer receiveTimeout = 120000;

    // Controls whether proxyConfig is shown, through the @ActiveIf on that field.
    @Option
    @Documentation("Use a proxy.")
    private boolean useProxy;

    // Set to an object up front, so the getter returns a non-null value even while useProxy is
    // false.
    @Option
    @ActiveIf(target = "useProxy", value = "true")
    @Documentation("Proxy configuration.")
    private ProxyConfig proxyConfig = new ProxyConfig();
}
