package org.talend.components.bedrock.service;

import java.net.URI;
import java.time.Duration;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.bedrock.datastore.BedrockDatastore;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.utils.StringUtils;

/**
 * Turns a datastore's client configuration entries into an Apache HTTP client builder, an SDK
 * override configuration and a URL scheme. All three are computed once by init(), which the
 * constructor calls, and are then read through the Lombok-generated getters. Entries are applied
 * in list order, so a repeated parameter ends with its last value. The proxy endpoint and the user
 * agent fallback are settled only after the loop. BedrockService creates one helper for each
 * client it builds.
 */
@Data
@Slf4j
public class HttpClientHelper {

    private final BedrockDatastore datastore;

    private String protocol = "https://";

    private ApacheHttpClient.Builder appachBuilder = ApacheHttpClient.builder();

    private ClientOverrideConfiguration.Builder overrideBuilder = ClientOverrideConfiguration.builder();

    private boolean useProxy = false;

    public HttpClientHelper(BedrockDatastore datastore) {
        this.datastore = datastore;
        init();
    }

    public void init() {
        ProxyConfiguration.Builder proxyBuilder = ProxyConfiguration.builder();
        String proxyHost = "";
        String proxyPort = "";
        if (datastore.isConfigClient()) {
            for (ClientConfiguration clientConfiguration : datastore.getClientConfiguration()) {
                String value = CommonUtils.stripQuotes(clientConfiguration.getValue());
                // Values are unquoted first. An entry whose value is then empty is skipped with a
                // warning rather than parsed.
                if (StringUtils.isEmpty(value)) {
                    log.warn("Value for {} is empty.", clientConfiguration.getClientParameter());
                    continue;
                }
                switch (clientConfiguration.getClientParameter()) {
                case CONNECTION_TIMEOUT:
                    // Timeouts are in milliseconds. A non-numeric value throws
                    // NumberFormatException, which escapes the constructor.
                    appachBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                case MAX_CONNECTIONS:
                    appachBuilder.maxConnections(Integer.parseInt(value));
                    break;
                case RETRY_MODE:
                    // The value is upper-cased before RetryMode.valueOf, so standard and STANDARD
                    // both match. An unknown mode throws IllegalArgumentException.
                    overrideBuilder.retryStrategy(RetryMode.valueOf(value.toUpperCase()));
                    break;
                case PROTOCOL:
                    protocol = value.toLowerCase() + "://";
                    break;
                case PROXY_HOST:
                    // Only the host, port, username and password entries switch the proxy on. NTLM
                    // domain and workstation entries alone leave it off.
                    useProxy = true;
                    proxyHost = value;
                    break;
                case PROXY_PORT:
                    useProxy = true;
                    proxyPort = value;
                    break;
                case PROXY_USERNAME:
                    useProxy = true;
                    proxyBuilder.username(value);
                    break;
                case PROXY_PASSWORD:
                    useProxy = true;
                    proxyBuilder.password(value);
                    break;
                case PROXY_DOMAIN:
                    proxyBuilder.ntlmDomain(value);
                    break;
                case PROXY_WORKSTATION:
                    proxyBuilder.ntlmWorkstation(value);
                    break;
                case USER_AGENT:
                    overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, value);
                    break;
                case SOCKET_TIMEOUT:
                    appachBuilder.socketTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                default:
                    log.warn("Unknown Client configuration: {}", clientConfiguration.getClientParameter());
                }
            }
        }
        // When no USER_AGENT entry supplied a prefix, the datastore's Talend version is used as
        // the user agent prefix.
        if (overrideBuilder.advancedOptions().get(SdkAdvancedClientOption.USER_AGENT_PREFIX) == null) {
            overrideBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, datastore.getTalendVersion());
        }
        log.debug("User agent: " + overrideBuilder.advancedOptions().get(SdkAdvancedClientOption.USER_AGENT_PREFIX));
        if (useProxy) {
            proxyBuilder.endpoint(URI.create(protocol + proxyHost + ":" + proxyPort));
            ProxyConfiguration proxyConfiguration = proxyBuilder.build();
            log.debug("Proxy Configuration {}", proxyConfiguration);
            appachBuilder.proxyConfiguration(proxyConfiguration);
        }
    }

}
