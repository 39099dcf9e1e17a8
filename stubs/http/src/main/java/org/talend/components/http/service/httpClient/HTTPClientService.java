// Stand-in for the maker's HTTP connector: turns a request configuration into a call ({.input.x} placeholders
// filled from the input record, authentication added) and makes it with java.net.http, retrying when asked.
package org.talend.components.http.service.httpClient;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.json.stream.JsonParserFactory;

import org.talend.components.common.dssldictionary.DSSLDictionary;
import org.talend.components.common.httpclient.api.BodyFormat;
import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.common.httpclient.api.QueryConfiguration;
import org.talend.components.common.httpclient.api.substitutor.Substitutor;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.auth.APIKey;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.JsonRecords;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.provider.DictionaryProvider;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
public class HTTPClientService implements Serializable {

    /**
     * The 30-second connect timeout here and the two-minute request timeout in invoke are fixed.
     * This stub never reads the datastore's connection and receive timeouts that
     * convertConfiguration copies into the query, whereas the connector applies them to its calls.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private static final HttpClient NO_REDIRECT_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NEVER).build();

    private static final Map<Integer, String> REASONS = Map.ofEntries(Map.entry(200, "OK"), Map.entry(201, "Created"),
            Map.entry(202, "Accepted"), Map.entry(204, "No Content"), Map.entry(207, "Multi-Status"), Map.entry(304, "Not Modified"),
            Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"), Map.entry(403, "Forbidden"), Map.entry(404, "Not Found"),
            Map.entry(405, "Method Not Allowed"), Map.entry(409, "Conflict"), Map.entry(422, "Unprocessable Entity"),
            Map.entry(429, "Too Many Requests"), Map.entry(500, "Internal Server Error"), Map.entry(502, "Bad Gateway"),
            Map.entry(503, "Service Unavailable"), Map.entry(504, "Gateway Timeout"));

    @Service
    private I18n i18n;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    @Service
    private JsonParserFactory jsonParserFactory;

    /** The call a configuration describes; the input record (may be null) fills the {.input.x} placeholders. */
    public QueryConfiguration convertConfiguration(final RequestConfig config, final Record input) {
        final Dataset dataset = config.getDataset();
        final Datastore datastore = dataset.getDatastore();
        final UnaryOperator<String> dictionary = input == null ? key -> null : dictionary(input);
        final Substitutor substitutor = new Substitutor(new Substitutor.PlaceholderConfiguration(
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_OPENER, RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_CLOSER,
                RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_PREFIX_KEY), dictionary);

        final QueryConfiguration query = new QueryConfiguration();
        query.setMethod(dataset.getMethodType() == null ? "GET" : dataset.getMethodType().toUpperCase());
        String resource = substitutor.replace(dataset.getResource());
        if (dataset.isHasPathParams() && dataset.getPathParams() != null && resource != null) {
            for (final Param param : dataset.getPathParams()) {
                resource = resource.replace("{" + param.getKey() + "}", encode(String.valueOf(substitutor.replace(param.getValue()))));
            }
        }
        query.setUrl(join(datastore.getBase(), resource));
        query.setFollowRedirects(dataset.isAcceptRedirections());
        if (dataset.isHasHeaders() && dataset.getHeaders() != null) {
            for (final Header header : dataset.getHeaders()) {
                query.getHeaders().put(header.getKey(), substitutor.replace(header.getValue()));
            }
        }
        if (dataset.isHasQueryParams() && dataset.getQueryParams() != null) {
            for (final Param param : dataset.getQueryParams()) {
                if (param.getValue() != null) {
                    query.getQueryParams().add(Map.entry(param.getKey(), substitutor.replace(param.getValue())));
                }
            }
        }
        final Authentication authentication = datastore.getAuthentication();
        if (authentication != null && authentication.getType() == Authorization.AuthorizationType.APIKey
                && authentication.getApiKey().getDestination() != Authorization.Destination.QUERY_PARAMETERS) {
            final APIKey key = authentication.getApiKey();
            query.getHeaders().put(key.getHeaderName(),
                    key.getPrefix() == null || key.getPrefix().isEmpty() ? key.getToken() : key.getPrefix() + " " + key.getToken());
        }
        if (authentication != null && authentication.getType() == Authorization.AuthorizationType.Bearer) {
            query.getHeaders().put("Authorization", "Bearer " + authentication.getBearerToken());
        }
        if (authentication != null && authentication.getType() == Authorization.AuthorizationType.APIKey
                && authentication.getApiKey().getDestination() == Authorization.Destination.QUERY_PARAMETERS) {
            query.getQueryParams().add(Map.entry(authentication.getApiKey().getQueryName(), authentication.getApiKey().getToken()));
        }
        if (authentication != null && authentication.getType() == Authorization.AuthorizationType.Basic && authentication.getBasic() != null) {
            query.getHeaders().put("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (authentication.getBasic().getUsername() + ':' + authentication.getBasic().getPassword()).getBytes(StandardCharsets.UTF_8)));
        }
        query.setConnectionTimeout(datastore.getConnectionTimeout());
        query.setReceiveTimeout(datastore.getReceiveTimeout());
        // The proxy is only stored: invoke in this stub always connects directly, whereas the
        // connector sends the call through the configured proxy.
        query.setProxy(datastore.isUseProxy() ? datastore.getProxyConfiguration() : null);
        query.setBypassCertificateValidation(datastore.isBypassCertificateValidation());
        if (dataset.isHasBody() && dataset.getBody() != null && dataset.getBody().getType() == BodyFormat.JSON) {
            // values go into a JSON text: their quotes and line breaks are escaped
            query.setBody(new Substitutor(new Substitutor.PlaceholderConfiguration(RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_OPENER,
                    RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_CLOSER, RecordBuilderService.CONTEXT_SUBSTITUTOR_INPUT_PREFIX_KEY),
                    key -> Optional.ofNullable(dictionary.apply(key)).map(JsonRecords::escape).orElse(null))
                            .replace(dataset.getBody().getJsonValue()));
            if (query.getHeaders().keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
                query.getHeaders().put("Content-Type", "application/json");
            }
        }
        if (dataset.isHasBody() && dataset.getBody() != null && dataset.getBody().getType() == BodyFormat.BINARY) {
            try {
                query.setBinaryBody(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dataset.getBody().getFilePath())));
            } catch (final IOException e) {
                throw new ComponentException("Cannot read " + dataset.getBody().getFilePath() + ": " + e, e);
            }
            query.getHeaders().putIfAbsent("Content-Type", "application/octet-stream");
        }
        if (dataset.isHasBody() && dataset.getBody() != null && dataset.getBody().getType() == BodyFormat.FORM_DATA) {
            final String boundary = "----form" + Long.toHexString(System.nanoTime());
            final StringBuilder form = new StringBuilder();
            for (final Param part : dataset.getBody().getParams() == null ? java.util.List.<Param> of() : dataset.getBody().getParams()) {
                form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part.getKey())
                        .append("\"\r\n\r\n").append(substitutor.replace(part.getValue())).append("\r\n");
            }
            query.setBinaryBody(form.append("--").append(boundary).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8));
            query.getHeaders().put("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        query.setHttpVersion(config.getHttpVersion() == null ? null : config.getHttpVersion().name());
        if (datastore.isHasRetry() && datastore.getRetry() != null) {
            query.setMaxAttempts(Math.max(1, datastore.getRetry().getMaxAttempts()));
        }
        if (config.isDownloadFile() && config.getDirectoryToSave() != null) {
            final String name = config.isSpecifyFileName() && config.getAttachmentFileName() != null ? config.getAttachmentFileName()
                    : query.getUrl().replaceAll("[?#].*$", "").replaceAll("^.*/", "");
            query.setDownloadPath(java.nio.file.Paths.get(config.getDirectoryToSave(), name).toString());
        }
        return query;
    }

    /**
     * Makes the call. A status outside 2xx raises, when dieOnError is set, the exception the handler builds (or one
     * saying the status).
     */
    public HTTPClient.HTTPResponse<Object> invoke(final QueryConfiguration query, final boolean dieOnError,
            final Optional<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>> onError) throws HTTPClientException {
        final String params = query.getQueryParams().stream().map(e -> encode(e.getKey()) + '=' + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        final String url = params.isEmpty() ? query.getUrl() : query.getUrl() + (query.getUrl().contains("?") ? '&' : '?') + params;
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2))
                .method(query.getMethod(), query.getBody() != null ? HttpRequest.BodyPublishers.ofString(query.getBody())
                        : query.getBinaryBody() != null ? HttpRequest.BodyPublishers.ofByteArray(query.getBinaryBody())
                                : HttpRequest.BodyPublishers.noBody());
        query.getHeaders().forEach((name, value) -> builder.header(name, value == null ? "" : value));
        if ("HTTP_1_1".equals(query.getHttpVersion())) {
            builder.version(HttpClient.Version.HTTP_1_1);
        }
        HttpResponse<byte[]> answer = null;
        for (int attempt = 1; answer == null; attempt++) {
            try {
                answer = (query.isBypassCertificateValidation() ? trustingClient(query.isFollowRedirects())
                        : query.isFollowRedirects() ? CLIENT : NO_REDIRECT_CLIENT).send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                if ((answer.statusCode() == 429 || answer.statusCode() >= 500) && attempt < query.getMaxAttempts()) {
                    answer = null;
                }
            } catch (final IOException e) {
                if (attempt >= query.getMaxAttempts()) {
                    throw new HTTPClientException(query.getMethod() + " " + url + ": " + e, e);
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new HTTPClientException(query.getMethod() + " " + url + " interrupted", e);
            }
        }
        // names as the client gives them (lower case), found in any case
        final Map<String, String> headers = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        answer.headers().map().forEach((name, values) -> headers.put(name, values.isEmpty() ? "" : values.get(0)));
        final HTTPClient.HTTPResponse<Object> response = new HTTPClient.HTTPResponse<>(
                new HTTPClient.Status(answer.statusCode(), REASONS.get(answer.statusCode())), headers, answer.body());
        if (response.isSuccess() && query.getDownloadPath() != null) {
            try {
                final java.nio.file.Path file = java.nio.file.Paths.get(query.getDownloadPath());
                java.nio.file.Files.createDirectories(file.toAbsolutePath().getParent());
                java.nio.file.Files.write(file, answer.body());
            } catch (final IOException e) {
                throw new HTTPClientException("Cannot save the answer to " + query.getDownloadPath() + ": " + e, e);
            }
        }
        if (!response.isSuccess() && dieOnError) {
            throw onError.map(handler -> handler.apply(response, i18n))
                    .orElseGet(() -> new ComponentException(i18n.responseStatusIsNotOK(response.getStatus().getCodeWithReason())));
        }
        return response;
    }

    /** The dictionary of the first DictionaryProvider plug-in, else one reading the record's fields. */
    private UnaryOperator<String> dictionary(final Record input) {
        for (final DictionaryProvider provider : ServiceLoader.load(DictionaryProvider.class, Thread.currentThread().getContextClassLoader())) {
            return provider.createDictionary(input, jsonParserFactory, recordBuilderFactory, true);
        }
        return new DSSLDictionary(input, jsonParserFactory, recordBuilderFactory, true, true) {
        };
    }

    /** A client that accepts any server certificate and host name (bypassCertificateValidation). */
    private static HttpClient trustingClient(final boolean followRedirects) {
        final javax.net.ssl.TrustManager trustAll = new javax.net.ssl.X509ExtendedTrustManager() {

            public void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String type) {
            }

            public void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String type) {
            }

            public void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String type, final java.net.Socket s) {
            }

            public void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String type, final java.net.Socket s) {
            }

            public void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String type,
                    final javax.net.ssl.SSLEngine e) {
            }

            public void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String type,
                    final javax.net.ssl.SSLEngine e) {
            }

            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        };
        try {
            final javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
            ssl.init(null, new javax.net.ssl.TrustManager[] { trustAll }, null);
            return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).sslContext(ssl)
                    .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER).build();
        } catch (final java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(final String base, final String resource) {
        if (resource == null || resource.isEmpty()) {
            return base;
        }
        if (base == null || base.isEmpty()) {
            return resource;
        }
        return base.replaceAll("/+$", "") + "/" + resource.replaceAll("^/+", "");
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
