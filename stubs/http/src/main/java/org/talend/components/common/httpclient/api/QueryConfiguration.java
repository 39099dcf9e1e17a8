// Stand-in for the maker's HTTP client library: one call, resolved from a request configuration (placeholders
// replaced, authentication turned into headers or query parameters).
package org.talend.components.common.httpclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class QueryConfiguration {

    private String method;

    /** Base and resource joined, without the query string. */
    private String url;

    /** Name/value pairs; a name may repeat. */
    private final List<Map.Entry<String, String>> queryParams = new ArrayList<>();

    private final Map<String, String> headers = new LinkedHashMap<>();

    /** Null when the call sends no body. */
    private String body;

    /** Bytes sent as the body (binary file, multipart form); used when body is null. */
    private byte[] binaryBody;

    /** False: 3xx answers are not followed. */
    private boolean followRedirects = true;

    /** "HTTP_1_1" or "HTTP_2"; null lets the client choose. */
    private String httpVersion;

    /** Milliseconds; null for the client's default. */
    private Integer connectionTimeout;

    /** Milliseconds to wait for the answer; null for the client's default. */
    private Integer receiveTimeout;

    /** The proxy calls go through; null for none. */
    private org.talend.components.http.configuration.proxy.ProxyConfig proxy;

    /** Attempts in all, at least 1. */
    private int maxAttempts = 1;

    /** File a 2xx answer's body is written to; null for none. */
    private String downloadPath;

    /** HTTPS calls accept any server certificate. */
    private boolean bypassCertificateValidation;
}
