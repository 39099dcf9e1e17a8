/*
 * Connection options of an OData service: the root URL that request URIs and the metadata read
 * start from, and the authentication. The proxy and the two timeouts sit on a separate Advanced
 * layout. Lombok's @Data generates the accessors the runtime reads.
 */
package org.talend.components.odata.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.proxy.ProxyConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Where the OData service lives (its root URL, under which $metadata and the entity sets are found) and how to
 * reach it.
 */
@Data
@DataStore("OdataDatastore")
@GridLayouts({
        // The first layout has no name, so it is the main form; the named one holds the less
        // common settings.
        @GridLayout({
                @GridLayout.Row({ "rootUrl" }),
                @GridLayout.Row({ "authentication" })
        }),
        @GridLayout(
                names = "Advanced",
                value = {
                        @GridLayout.Row({ "useProxy" }),
                        @GridLayout.Row({ "proxyConfig" }),
                        @GridLayout.Row({ "connectionTimeout", "receiveTimeout" })
                })
})
public class OdataDatastore implements Serializable {

    // The URI builder appends the entity set to this URL, and the metadata read uses it as the
    // service root.
    @Option
    @Documentation("Root URL of the OData service.")
    private String rootUrl;

    @Option
    @Documentation("Authentication.")
    private Authentication authentication;

    @Option
    @DefaultValue("false")
    @Documentation("Use a proxy.")
    private boolean useProxy;

    // Shown and edited only while useProxy is true. A set value alone does not mean a proxy is
    // wanted, so check useProxy.
    @Option
    @ActiveIf(target = "useProxy", value = "true")
    @Documentation("Proxy.")
    private ProxyConfig proxyConfig;

    // Boxed Integer, so an unset timeout is null rather than zero. Both timeouts share one row of
    // the Advanced layout.
    @Option
    @Documentation("Connection timeout (ms).")
    private Integer connectionTimeout;

    @Option
    @Documentation("Receive timeout (ms).")
    private Integer receiveTimeout;
}
