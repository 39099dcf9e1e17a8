/*
 * Turns the S3 datastore's client configuration entries into settings for an AWS SDK asynchronous
 * Netty HTTP client. It mirrors the Apache-based helper, but writes proxy values straight into the
 * SDK's Netty ProxyConfiguration builder. It maps maximum connections to concurrency, and it logs
 * domain, workstation and socket timeout entries as unsupported. After the loop it always sets a
 * 24-hour connection acquisition timeout and a default user agent. It attaches the proxy only when
 * a proxy host, port, username or password was configured.
 */
package org.talend.components.s3.service.clienthelper;

import java.time.Duration;

import lombok.Data;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.s3.datastore.S3Datastore;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.ProxyConfiguration;
import software.amazon.awssdk.utils.StringUtils;

@ToString
@Data
@Slf4j
public class NettyClientHelper {

    /**
     * Fixed value applied regardless of configuration; no entry maps to it.
     */
    private static final Duration DEFAULT_ACQUIRE_TIMEOUT = Duration.ofHours(24);

    private final S3Datastore datastore;

    private String protocol = "https://";

    private NettyNioAsyncHttpClient.Builder nettyBuilder = NettyNioAsyncHttpClient.builder();

    /**
     * Filled directly as entries arrive; build happens only at the end, and only when useProxy is
     * set.
     */
    private ProxyConfiguration.Builder proxyBuilder = ProxyConfiguration.builder();

    private ClientOverrideConfiguration.Builder overrideBuilder = ClientOverrideConfiguration.builder();

    private boolean useProxy = false;

    public NettyClientHelper(S3Datastore datastore) {
        this.datastore = datastore;
        init();
    }

    public void init() {

        if (datastore.isConfigClient()) {
            for (ClientConfiguration clientConfiguration : datastore.getClientConfiguration()) {
                String value = CommonUtils.stripQuotes(clientConfiguration.getValue());
                if (StringUtils.isEmpty(value)) {
                    log.warn("Value for {} is empty.", clientConfiguration.getClientParameter());
                    continue;
                }
                switch (clientConfiguration.getClientParameter()) {
                case CONNECTION_TIMEOUT:
                    nettyBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                case MAX_CONNECTIONS:
                    // The Netty client has no separate maximum connections setting, so the value
                    // limits concurrent requests instead.
                    nettyBuilder.maxConcurrency(Integer.parseInt(value));
                    break;
                case MAX_ERROR_RETRY:
                    overrideBuilder.retryPolicy(builder -> builder.numRetries(Integer.parseInt(value)).build());
                    break;
                case RETRY_MODE:
                    overrideBuilder.retryStrategy(RetryMode.valueOf(value.toUpperCase()));
                    break;
                case PROTOCOL:
                    protocol = value.toLowerCase() + "://";
                    // The raw value, such as "HTTPS", also becomes the proxy scheme, but it takes
                    // effect only if a proxy entry enables useProxy.
                    proxyBuilder.scheme(value);
                    break;
                case PROXY_HOST:
                    useProxy = true;
                    proxyBuilder.host(value);
                    break;
                case PROXY_PORT:
                    useProxy = true;
                    // Parsed here, so a non-numeric port throws NumberFormatException during
                    // construction.
                    proxyBuilder.port(Integer.parseInt(value));
                    break;
                case PROXY_USERNAME:
                    useProxy = true;
                    proxyBuilder.username(value);
                    break;
                case PROXY_PASSWORD:
                    useProxy = true;
                    proxyBuilder.password(value);
                    break;
                case USER_AGENT:
                    overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, value);
                    break;
                case PROXY_DOMAIN:
                case PROXY_WORKSTATION:
                case SOCKET_TIMEOUT:
                    // These parameters are not applied to this client and are only logged.
                    log.warn("Unsupported Client configuration: {}", clientConfiguration.getClientParameter());
                    break;
                default:
                    log.warn("Unknown Client configuration: {}", clientConfiguration.getClientParameter());
                    break;
                }
            }
        }

        // Timeout for acquiring a connection from the pool
        nettyBuilder.connectionAcquisitionTimeout(DEFAULT_ACQUIRE_TIMEOUT);
        log.debug("Netty connectionAcquisitionTimeout defaulted to {}", DEFAULT_ACQUIRE_TIMEOUT);

        if (overrideBuilder.advancedOptions().get(SdkAdvancedClientOption.USER_AGENT_PREFIX) == null) {
            overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, datastore.getTalendVersion());
        }
        log.debug("User agent: " + overrideBuilder.advancedOptions().get(SdkAdvancedClientOption.USER_AGENT_PREFIX));

        if (useProxy) {
            // Makes the proxy depend only on the configured entries and ignores JVM proxy system
            // properties.
            proxyBuilder.useSystemPropertyValues(false);
            ProxyConfiguration proxyConfiguration = proxyBuilder.build();
            log.debug("Proxy Configuration {}://{}:{} with user: {}",
                    proxyConfiguration.scheme() == null ? "http" : proxyConfiguration.scheme(), proxyConfiguration.host(),
                    proxyConfiguration.port(), proxyConfiguration.username());
            nettyBuilder.proxyConfiguration(proxyConfiguration);
        }
    }
}
