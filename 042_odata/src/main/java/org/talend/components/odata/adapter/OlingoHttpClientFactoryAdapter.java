/*
 * Implements Olingo's HttpClientFactory. create builds one Apache client per call, with the
 * timeouts, proxy and proxy credentials from the QueryConfiguration, and wraps it in
 * ConfiguredClient. Each execution through the wrapper adds missing headers, rewrites the URI with
 * withQueryParameters, calls the wrapped client and replaces the response body with a buffered
 * copy. close releases any client that is Closeable. The configuration is only read, and the same
 * instance serves every client the factory creates.
 */
package org.talend.components.odata.adapter;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.talend.components.common.httpclient.api.QueryConfiguration;
import org.talend.components.http.configuration.proxy.ProxyConfig;
import org.talend.components.odata.service.ODataI18N;

/**
 * Gives the OData client HTTP clients set up from the HTTP connector's query configuration: its headers (the
 * authentication among them) and query parameters (an API key sent in the query) are added to every request, a
 * query parameter the URL already has (a next link repeating it) is not added twice; timeouts and proxy apply. The
 * answer's body is buffered, so that it can be read twice (the count, then the entities). A null configuration gives
 * plain clients.
 */
public class OlingoHttpClientFactoryAdapter implements HttpClientFactory {

    private final QueryConfiguration configuration;

    private final ODataI18N i18n;

    public OlingoHttpClientFactoryAdapter(final QueryConfiguration configuration, final ODataI18N i18n) {
        this.configuration = configuration;
        this.i18n = i18n;
    }

    @Override
    public HttpClient create(final HttpMethod method, final URI uri) {
        final HttpClientBuilder builder = HttpClientBuilder.create();
        final RequestConfig.Builder requestConfig = RequestConfig.custom();
        if (configuration != null) {
            // Each timeout is set only when configured; a null keeps the Apache default.
            if (configuration.getConnectionTimeout() != null) {
                requestConfig.setConnectTimeout(configuration.getConnectionTimeout());
            }
            if (configuration.getReceiveTimeout() != null) {
                requestConfig.setSocketTimeout(configuration.getReceiveTimeout());
            }
            final ProxyConfig proxy = configuration.getProxy();
            // A proxy without a host is ignored. Credentials are added only for a non-empty login,
            // scoped to the proxy's host and port.
            if (proxy != null && proxy.getHost() != null) {
                builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
                if (proxy.getLogin() != null && !proxy.getLogin().isEmpty()) {
                    final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                    credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                            new UsernamePasswordCredentials(proxy.getLogin(), proxy.getPassword()));
                    builder.setDefaultCredentialsProvider(credentials);
                }
            }
        }
        return new ConfiguredClient(builder.setDefaultRequestConfig(requestConfig.build()).build());
    }

    @Override
    public void close(final HttpClient httpClient) {
        // Clients that are not Closeable are left as they are.
        if (httpClient instanceof Closeable) {
            try {
                ((Closeable) httpClient).close();
            } catch (final IOException e) {
                // closing is best effort
            }
        }
    }

    /** The URI with the configured query parameters whose names it does not have yet. */
    URI withQueryParameters(final URI uri) {
        // With no configuration or no query parameters, the URI is returned as is.
        if (configuration == null || configuration.getQueryParams().isEmpty()) {
            return uri;
        }
        final String query = uri.getRawQuery();
        // Only names are compared, after decoding, and values are ignored. For example, a URL
        // ending in ?skip=10&key=k, with key and fmt configured, gains only fmt.
        final Set<String> present = query == null ? Set.of()
                : Arrays.stream(query.split("&")).map(p -> URLDecoder.decode(p.split("=", 2)[0], StandardCharsets.UTF_8))
                        .collect(Collectors.toSet());
        final String added = configuration.getQueryParams().stream().filter(p -> !present.contains(p.getKey()))
                .map(p -> encode(p.getKey()) + '=' + encode(p.getValue())).collect(Collectors.joining("&"));
        if (added.isEmpty()) {
            return uri;
        }
        final String text = uri.toString();
        final int fragment = text.indexOf('#');
        final String base = fragment < 0 ? text : text.substring(0, fragment);
        return URI.create(base + (query == null ? '?' : '&') + added + (fragment < 0 ? "" : text.substring(fragment)));
    }

    private static String encode(final String value) {
        // A null key or value is written as empty, so a parameter with a null value is sent as
        // key=.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Adds the configured headers and query parameters to each request, and buffers each answer's body. */
    private final class ConfiguredClient extends CloseableHttpClient {

        private final CloseableHttpClient delegate;

        private ConfiguredClient(final CloseableHttpClient delegate) {
            this.delegate = delegate;
        }

        @Override
        protected CloseableHttpResponse doExecute(final HttpHost target, final HttpRequest request, final HttpContext context)
                throws IOException, ClientProtocolException {
            if (configuration != null) {
                for (final Map.Entry<String, String> header : configuration.getHeaders().entrySet()) {
                    // Headers the request already carries take precedence; configured ones are
                    // added only when missing, and null names are skipped.
                    if (header.getKey() != null && !request.containsHeader(header.getKey())) {
                        request.addHeader(header.getKey(), header.getValue());
                    }
                }
                // Only HttpRequestBase has a settable URI; other request types get the headers but
                // no added query parameters.
                if (request instanceof HttpRequestBase) {
                    final HttpRequestBase base = (HttpRequestBase) request;
                    base.setURI(withQueryParameters(base.getURI()));
                }
            }
            final CloseableHttpResponse response = delegate.execute(target, request, context);
            // The body is read fully into memory here. A response without an entity is returned
            // unchanged.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes the wrapped client, which releases its connections.
            delegate.close();
        }

        @Override
        @Deprecated
        public HttpParams getParams() {
            // The deprecated accessors forward to the wrapped client.
            return delegate.getParams();
        }

        @Override
        @Deprecated
        public ClientConnectionManager getConnectionManager() {
            return delegate.getConnectionManager();
        }
    }
}
