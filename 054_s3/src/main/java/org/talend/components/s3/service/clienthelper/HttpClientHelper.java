/*
 * Turns the S3 datastore's client configuration entries into settings for an AWS SDK synchronous
 * Apache HTTP client. The constructor runs init once: each non-empty, unquoted value goes either
 * to the HTTP builder, the client override builder, the protocol prefix or the proxy value holder.
 * A default user agent is then added if none was configured. Proxy values are collected as strings
 * and turned into a ProxyConfiguration only at the end, and only if a host, port, username or
 * password entry was seen. Lombok generates getters for the builders and the protocol.
 */
package org.talend.components.s3.service.clienthelper;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.s3.datastore.S3Datastore;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.utils.StringUtils;

@ToString
@Data
@Slf4j
public class HttpClientHelper {

    private final S3Datastore datastore;

    /**
     * Scheme prefix with its separator; only a PROTOCOL entry replaces it.
     */
    private String protocol = "https://";

    private ApacheHttpClient.Builder appachBuilder = ApacheHttpClient.builder();

    /**
     * Holds raw proxy strings until init ends, so entries can arrive in any order before they are
     * checked and combined.
     */
    private ProxyBuilder proxyBuilder = new ProxyBuilder();

    private ClientOverrideConfiguration.Builder overrideBuilder = ClientOverrideConfiguration.builder();

    /**
     * Set by the host, port, username and password entries only, so a domain or workstation entry
     * alone never applies a proxy.
     */
    private boolean useProxy = false;

    public HttpClientHelper(S3Datastore datastore) {
        this.datastore = datastore;
        // Builders are fully configured once construction returns.
        init();
    }

    public void init() {

        // When client configuration is off, the loop is skipped and only the default user agent
        // below is applied.
        if (datastore.isConfigClient()) {
            for (ClientConfiguration clientConfiguration : datastore.getClientConfiguration()) {
                String value = CommonUtils.stripQuotes(clientConfiguration.getValue());
                // Empty values are skipped with a warning, so the SDK default for that parameter
                // stays in effect.
                if (StringUtils.isEmpty(value)) {
                    log.warn("Value for {} is empty.", clientConfiguration.getClientParameter());
                    continue;
                }
                // Later entries for the same parameter overwrite earlier ones, since each case
                // simply sets the builder again.
                switch (clientConfiguration.getClientParameter()) {
                case CONNECTION_TIMEOUT:
                    // Value is in milliseconds; a non-numeric value throws NumberFormatException
                    // out of the constructor.
                    appachBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                case MAX_CONNECTIONS:
                    appachBuilder.maxConnections(Integer.parseInt(value));
                    break;
                case MAX_ERROR_RETRY:
                    overrideBuilder.retryPolicy(builder -> builder.numRetries(Integer.parseInt(value)).build());
                    break;
                case RETRY_MODE:
                    // Matching ignores case, so "standard" becomes STANDARD; an unknown name
                    // throws IllegalArgumentException.
                    overrideBuilder.retryStrategy(RetryMode.valueOf(value.toUpperCase()));
                    break;
                case PROTOCOL:
                    protocol = value.toLowerCase() + "://";
                    break;
                case PROXY_HOST:
                    useProxy = true;
                    proxyBuilder.setProxyHost(value);
                    break;
                case PROXY_PORT:
                    useProxy = true;
                    proxyBuilder.setProxyPort(value);
                    break;
                case PROXY_USERNAME:
                    useProxy = true;
                    proxyBuilder.setProxyUsername(value);
                    break;
                case PROXY_PASSWORD:
                    useProxy = true;
                    proxyBuilder.setProxyPassword(value);
                    break;
                case PROXY_DOMAIN:
                    proxyBuilder.setProxyDomain(value);
                    break;
                case PROXY_WORKSTATION:
                    proxyBuilder.setProxyWorkstation(value);
                    break;
                case USER_AGENT:
                    overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, value);
                    break;
                case SOCKET_TIMEOUT:
                    appachBuilder.socketTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                default:
                    log.warn("Unknown Client configuration: {}", clientConfiguration.getClientParameter());
                    break;
                }
            }
        }

        // The datastore's version string is the user agent prefix only when no USER_AGENT entry
        // was set.
        if (overrideBuilder.advancedOptions().get(SdkAdvancedClientOption.USER_AGENT_PREFIX) == null) {
            overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, datastore.getTalendVersion());
        }
        log.debug("User agent: " + overrideBuilder.advancedOptions().get(SdkAdvancedClientOption.USER_AGENT_PREFIX));

        if (useProxy) {
            // Throws IllegalArgumentException here if a proxy username or password was given
            // without both a host and a port.
            ProxyConfiguration proxyConfiguration = proxyBuilder.build();
            log.debug("Proxy Configuration {}://{}:{} with user: {}",
                    proxyConfiguration.scheme() == null ? "http" : proxyConfiguration.scheme(), proxyConfiguration.host(),
                    proxyConfiguration.port(), proxyConfiguration.username());
            appachBuilder.proxyConfiguration(proxyConfiguration);
        }
    }

    @NoArgsConstructor
    @Data
    @ToString
    public class ProxyBuilder {

        private String proxyDomain;

        private String proxyHost;

        private String proxyPassword;

        private String proxyPort;

        private String proxyUsername;

        private String proxyWorkstation;

        public ProxyConfiguration build() {
            ProxyConfiguration.Builder builder = ProxyConfiguration.builder();

            if (isEmpty(proxyHost)) {
                throw new IllegalArgumentException("ProxyHost cannot be null or empty.");
            }
            if (isEmpty(proxyPort)) {
                throw new IllegalArgumentException("ProxyPort cannot be null or empty.");
            }

            // The port is appended as text, so a host "proxyhost" with port "3128" yields the
            // formatted host followed by ":3128"; a malformed result makes URI.create throw.
            URI uri = URI.create(CommonUtils.formatHost(proxyHost, "http") + ":" + proxyPort);
            builder.endpoint(uri);
            // Null credentials and NTLM fields are left unset on the builder, not set to null.
            Optional.ofNullable(proxyUsername).ifPresent(builder::username);
            Optional.ofNullable(proxyPassword).ifPresent(builder::password);
            Optional.ofNullable(proxyDomain).ifPresent(builder::ntlmDomain);
            Optional.ofNullable(proxyWorkstation).ifPresent(builder::ntlmWorkstation);

            return builder.build();
        }

        private boolean isEmpty(String value) {
            // Whitespace-only values count as empty.
            return value == null || value.trim().isEmpty();
        }
    }
}
