/*
 * Turns the datastore's optional client configuration entries into settings for a CRT-based S3
 * client: an HTTP configuration builder, a URL protocol prefix and a retry count, all read through
 * getters after construction. The constructor calls init, which walks the entries once, applies
 * the supported ones and warns on unsupported or empty ones. It attaches a proxy configuration to
 * the HTTP builder only when a proxy entry was seen.
 */
package org.talend.components.s3.service.clienthelper;

import java.time.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.s3.datastore.S3Datastore;

import software.amazon.awssdk.services.s3.crt.S3CrtHttpConfiguration;
import software.amazon.awssdk.services.s3.crt.S3CrtProxyConfiguration;
import software.amazon.awssdk.utils.StringUtils;

@Slf4j
public class CrtClientHelper {

    private final S3Datastore datastore;

    @Getter
    private String protocol = "https://";

    private S3CrtProxyConfiguration.Builder proxyBuilder = S3CrtProxyConfiguration.builder();

    @Getter
    private S3CrtHttpConfiguration.Builder httpBuilder = S3CrtHttpConfiguration.builder();

    /**
     * Stays -1 when no MAX_ERROR_RETRY entry is applied, so an unset value differs from an
     * explicit zero.
     */
    @Getter
    private int errorRetry = -1;

    private boolean useProxy = false;

    public CrtClientHelper(final S3Datastore datastore) {
        this.datastore = datastore;
        init();
    }

    public void init() {
        if (datastore.isConfigClient()) {
            for (ClientConfiguration clientConfiguration : datastore.getClientConfiguration()) {
                // The emptiness check runs on the value after stripQuotes, so an entry left empty
                // by it is skipped.
                String value = CommonUtils.stripQuotes(clientConfiguration.getValue());
                if (StringUtils.isEmpty(value)) {
                    log.warn("Value for {} is empty.", clientConfiguration.getClientParameter());
                    continue;
                }
                switch (clientConfiguration.getClientParameter()) {
                case CONNECTION_TIMEOUT:
                    // Milliseconds: "5000" gives a 5-second timeout; a non-numeric value makes
                    // Long.parseLong throw NumberFormatException out of the constructor.
                    this.httpBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                case PROTOCOL:
                    this.protocol = value.toLowerCase() + "://";
                    this.proxyBuilder = this.proxyBuilder.scheme(value);
                    break;
                case PROXY_HOST:
                    // Any proxy entry, even one without a host, switches on proxy use.
                    useProxy = true;
                    this.proxyBuilder = this.proxyBuilder.host(value);
                    break;
                case PROXY_PORT:
                    useProxy = true;
                    this.proxyBuilder = this.proxyBuilder.port(Integer.parseInt(value));
                    break;
                case PROXY_USERNAME:
                    useProxy = true;
                    this.proxyBuilder = this.proxyBuilder.username(value);
                    break;
                case PROXY_PASSWORD:
                    useProxy = true;
                    this.proxyBuilder = this.proxyBuilder.password(value);
                    break;
                case MAX_ERROR_RETRY:
                    this.errorRetry = Integer.parseInt(value);
                    break;
                // Recognized but not applied to the CRT client; these only log a warning.
                case USER_AGENT:
                case PROXY_WORKSTATION:
                case PROXY_DOMAIN:
                case RETRY_MODE:
                case MAX_CONNECTIONS:
                case SOCKET_TIMEOUT:
                    log.warn("Unsupported Client configuration: {}", clientConfiguration.getClientParameter());
                    break;
                default:
                    log.warn("Unknown Client configuration: {}", clientConfiguration.getClientParameter());
                    break;
                }
            }
        }

        // When the proxy is used, a missing scheme is logged as http.
        if (useProxy) {
            S3CrtProxyConfiguration proxyConfiguration = this.proxyBuilder.build();
            log.debug("Proxy Configuration {}://{}:{} with user: {}",
                    proxyConfiguration.scheme() == null ? "http" : proxyConfiguration.scheme(), proxyConfiguration.host(),
                    proxyConfiguration.port(), proxyConfiguration.username());
            this.httpBuilder.proxyConfiguration(proxyConfiguration);
        }
    }

}
