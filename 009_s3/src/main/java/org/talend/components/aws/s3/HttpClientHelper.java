/*
 * Reads a SettingHelper's client configuration, by normalized option name, into an Apache HTTP
 * client builder, an override configuration builder and a protocol text, all filled in the
 * constructor. The builders are returned unbuilt, so the caller finishes them and can still change
 * them. Unknown names are only logged.
 */
package org.talend.components.aws.s3;

import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.talend.components.aws.SettingHelper;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.apache.ApacheHttpClient;

/** The Apache HTTP client and override settings of a sync S3 client, from the SettingHelper's client configuration. */
@Slf4j
public class HttpClientHelper {

    private final ApacheHttpClient.Builder appachBuilder = ApacheHttpClient.builder();

    private final ClientOverrideConfiguration.Builder overrideBuilder = ClientOverrideConfiguration.builder();

    private String protocol = "https";

    public HttpClientHelper(final SettingHelper settings) {
        // Names arrive upper-cased without underscores ("max_error_retry" becomes MAXERRORRETRY),
        // with quotes removed from values and empty entries dropped.
        Map<String, String> options = ClientOptions.of(settings.getClientConfiguration());
        S3ClientProvider.ProxyBuilder proxy = new S3ClientProvider.ProxyBuilder();
        boolean useProxy = false;
        for (Map.Entry<String, String> option : options.entrySet()) {
            String value = option.getValue();
            switch (option.getKey()) {
            case "CONNECTIONTIMEOUT":
                // Timeouts are in milliseconds; a value that is not a number throws
                // NumberFormatException out of the constructor.
                appachBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                break;
            case "SOCKETTIMEOUT":
                appachBuilder.socketTimeout(Duration.ofMillis(Long.parseLong(value)));
                break;
            case "MAXCONNECTIONS":
                appachBuilder.maxConnections(Integer.parseInt(value));
                break;
            case "MAXERRORRETRY":
                overrideBuilder.retryPolicy(b -> b.numRetries(Integer.parseInt(value)));
                break;
            case "RETRYMODE":
                // The mode name is matched after upper-casing, so "standard" gives STANDARD; an
                // unknown name throws IllegalArgumentException.
                overrideBuilder.retryStrategy(RetryMode.valueOf(value.toUpperCase()));
                break;
            case "PROTOCOL":
                // The protocol is stored lower-cased for getProtocol only; nothing in this class
                // passes it to the HTTP client.
                protocol = value.toLowerCase();
                break;
            case "USERAGENT":
                overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, value);
                break;
            case "PROXYHOST":
                // Only a proxy host or port turns the proxy on; a user name, password, domain or
                // workstation alone is collected but not applied.
                useProxy = true;
                proxy.setProxyHost(value);
                break;
            case "PROXYPORT":
                useProxy = true;
                proxy.setProxyPort(value);
                break;
            case "PROXYUSERNAME":
                proxy.setProxyUsername(value);
                break;
            case "PROXYPASSWORD":
                proxy.setProxyPassword(value);
                break;
            case "PROXYDOMAIN":
                proxy.setProxyDomain(value);
                break;
            case "PROXYWORKSTATION":
                proxy.setProxyWorkstation(value);
                break;
            default:
                log.warn("Unknown client configuration: {}", option.getKey());
            }
        }
        // The proxy is built once, after every option has been read, so the order of the options
        // does not matter.
        if (useProxy) {
            appachBuilder.proxyConfiguration(proxy.build());
        }
    }

    public ApacheHttpClient.Builder getAppachBuilder() {
        return appachBuilder;
    }

    public ClientOverrideConfiguration.Builder getOverrideBuilder() {
        return overrideBuilder;
    }

    public String getProtocol() {
        return protocol;
    }
}
