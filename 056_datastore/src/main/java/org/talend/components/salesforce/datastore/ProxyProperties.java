/*
 * Holds an HTTP proxy's host, port and optional user name and password, with the password masked
 * in the UI.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ //
        @GridLayout.Row({ "host", "port" }), //
        @GridLayout.Row({ "userName", "password" }) //
})
@Documentation("HTTP proxy of the connection.")
public class ProxyProperties implements Serializable {

    @Option
    @Documentation("Proxy host.")
    private String host;

    // A primitive int, so it is 0 when not set, never null.
    @Option
    @Documentation("Proxy port.")
    private int port;

    @Option
    @Documentation("Proxy user name.")
    private String userName;

    @Option
    @Credential
    @Documentation("Proxy password.")
    private String password;
}
