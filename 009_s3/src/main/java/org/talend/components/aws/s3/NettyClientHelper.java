/*
 * Turns a SettingHelper's client configuration into a Netty async client builder, an override
 * builder and a protocol text, all in the constructor. This client takes no socket timeout, proxy
 * domain or workstation, so those names are logged as unused. The builders are returned unbuilt
 * for the caller to finish.
 */
package org.talend.components.aws.s3;

import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.talend.components.aws.SettingHelper;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.ProxyConfiguration;

/** The Netty HTTP client and override settings of an async S3 client, from the SettingHelper's client configuration. */
@Slf4j
public class NettyClientHelper {

    private static final Duration DEFAULT_ACQUIRE_TIMEOUT = Duration.ofHours(24);

    private final NettyNioAsyncHttpClient.Builder nettyBuilder = NettyNioAsyncHttpClient.builder();

    private final ClientOverrideConfiguration.Builder overrideBuilder = ClientOverrideConfiguration.builder();

    private String protocol = "https";

    public NettyClientHelper(final SettingHelper settings) {
        // Names are already upper-cased without underscores, and empty values are already dropped.
        Map<String, String> options = ClientOptions.of(settings.getClientConfiguration());
        ProxyConfiguration.Builder proxy = ProxyConfiguration.builder();
        boolean useProxy = false;
        for (Map.Entry<String, String> option : options.entrySet()) {
            String value = option.getValue();
            switch (option.getKey()) {
            case "CONNECTIONTIMEOUT":
                // In milliseconds; text that is not a number throws NumberFormatException from the
                // constructor.
                nettyBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                break;
            case "MAXCONNECTIONS":
                // The connection count becomes the Netty client's maximum concurrency.
                nettyBuilder.maxConcurrency(Integer.parseInt(value));
                break;
            case "MAXERRORRETRY":
                overrideBuilder.retryPolicy(b -> b.numRetries(Integer.parseInt(value)));
                break;
            case "RETRYMODE":
                // "adaptive" gives ADAPTIVE; an unknown name throws IllegalArgumentException.
                overrideBuilder.retryStrategy(RetryMode.valueOf(value.toUpperCase()));
                break;
            case "PROTOCOL":
                // The protocol also becomes the proxy scheme, which is used only if a proxy host
                // or port is given.
                protocol = value.toLowerCase();
                proxy.scheme(protocol);
                break;
            case "USERAGENT":
                overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, value);
                break;
            case "PROXYHOST":
                useProxy = true;
                proxy.host(value);
                break;
            case "PROXYPORT":
                useProxy = true;
                // The port must be an integer; a proxy user name and password alone do not turn
                // the proxy on.
                proxy.port(Integer.parseInt(value));
                break;
            case "PROXYUSERNAME":
                proxy.username(value);
                break;
            case "PROXYPASSWORD":
                proxy.password(value);
                break;
            default:
                log.warn("Client configuration not used by the async client: {}", option.getKey());
            }
        }
        // Set after the loop, always to 24 hours, so no option changes it.
        nettyBuilder.connectionAcquisitionTimeout(DEFAULT_ACQUIRE_TIMEOUT);
        if (useProxy) {
            // Proxy settings come only from the options, not from the JVM's proxy system
            // properties.
            nettyBuilder.proxyConfiguration(proxy.useSystemPropertyValues(false).build());
        }
    }

    public NettyNioAsyncHttpClient.Builder getNettyBuilder() {
        return nettyBuilder;
    }

    public ClientOverrideConfiguration.Builder getOverrideBuilder() {
        return overrideBuilder;
    }

    public String getProtocol() {
        return protocol;
    }
}
