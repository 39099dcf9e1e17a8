// Stand-in for the maker's HTTP connector: an HTTP proxy (host, port, optional credentials).
package org.talend.components.http.configuration.proxy;

import java.io.Serializable;

import lombok.Data;

@Data
public class ProxyConfig implements Serializable {

    private String host;

    private int port;

    /** Empty or null: the proxy asks for no credentials. */
    private String login;

    private String password;
}
