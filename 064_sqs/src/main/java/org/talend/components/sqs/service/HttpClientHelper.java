/*
 * Turns the datastore's client configuration entries into three pieces of state: an Apache HTTP
 * client builder, an SDK override configuration builder and a protocol prefix. The constructor
 * fills all three once through init, and callers read them afterwards through the Lombok getters.
 * Proxy host and port are gathered during the loop but only combined into a proxy endpoint after
 * it ends, because the protocol they need can appear at any point in the list. If no user agent
 * entry is given, the datastore's Talend version is used as the user agent prefix.
 */
package org.talend.components.sqs.service;

import java.net.URI;
import java.time.Duration;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.sqs.datastore.SqsDatastore;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.utils.StringUtils;

@Data
@Slf4j
public class HttpClientHelper {

    private final SqsDatastore datastore;

    private String protocol = "https://";

    private ApacheHttpClient.Builder appachBuilder = ApacheHttpClient.builder();

    private ClientOverrideConfiguration.Builder overrideBuilder = ClientOverrideConfiguration.builder();

    /**
     * Set by a host, port, username or password entry. Domain and workstation entries alone leave
     * it false.
     */
    private boolean useProxy = false;

    public HttpClientHelper(final SqsDatastore datastore) {
        this.datastore = datastore;
        // init runs in the constructor, so the builders and protocol are already filled when any
        // getter is called. Calling init again would apply every entry a second time on the same
        // builders.
        init();
    }

    public void init() {
        ProxyConfiguration.Builder proxyBuilder = ProxyConfiguration.builder();
        String proxyHost = "";
        String proxyPort = "";
        // When client configuration is off, the builders keep the SDK defaults and only the user
        // agent prefix below is applied.
        if (datastore.isConfigClient()) {
            for (ClientConfiguration clientConfiguration : datastore.getClientConfiguration()) {
                // Quotes are stripped before the empty check. An entry that is empty, or holds
                // only quotes, is skipped with a warning and overrides nothing.
                String value = CommonUtils.stripQuotes(clientConfiguration.getValue());
                if (StringUtils.isEmpty(value)) {
                    log.warn("Value for {} is empty.", clientConfiguration.getClientParameter());
                    continue;
                }
                switch (clientConfiguration.getClientParameter()) {
                case CONNECTION_TIMEOUT:
                    // Timeout values are read as milliseconds. Text that is not a number makes
                    // Long.parseLong throw NumberFormatException, which escapes the constructor.
                    appachBuilder.connectionTimeout(Duration.ofMillis(Long.parseLong(value)));
                    break;
                case MAX_CONNECTIONS:
                    appachBuilder.maxConnections(Integer.parseInt(value));
                    break;
                case RETRY_MODE:
                    // The value is uppercased before lookup, so "standard" maps to
                    // RetryMode.STANDARD. A name that matches no constant makes valueOf throw
                    // IllegalArgumentException.
                    overrideBuilder.retryStrategy(RetryMode.valueOf(value.toUpperCase()));
                    break;
                case PROTOCOL:
                    protocol = value.toLowerCase() + "://";
                    break;
                case PROXY_HOST:
                    useProxy = true;
                    // Host and port stay in locals rather than going to the builder, because the
                    // endpoint can only be built once the protocol is final.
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
                    break;
                }

            }
        }
        // Only fills the prefix when no USER_AGENT entry set one, so an explicit value always
        // wins.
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
