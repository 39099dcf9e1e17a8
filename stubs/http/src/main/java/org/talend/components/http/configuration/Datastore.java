// Stand-in for the maker's HTTP connector: where to call (base URL), authentication, retries.
package org.talend.components.http.configuration;

import java.io.Serializable;

import org.talend.components.http.configuration.auth.Authentication;

import lombok.Data;

@Data
public class Datastore implements Serializable {

    private String base;

    private Authentication authentication;

    private boolean hasRetry;

    private Retry retry;

    /** Calls go through proxyConfiguration. */
    private boolean useProxy;

    private org.talend.components.http.configuration.proxy.ProxyConfig proxyConfiguration;

    /** Milliseconds; null for the client's default. */
    private Integer connectionTimeout;

    /** Milliseconds to wait for the answer; null for the client's default. */
    private Integer receiveTimeout;

    /** HTTPS calls accept any server certificate (self-signed, other host name). */
    private boolean bypassCertificateValidation;
}
