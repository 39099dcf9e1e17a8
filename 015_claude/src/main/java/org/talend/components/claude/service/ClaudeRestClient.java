/*
 * HTTP client for the Claude model-listing endpoint. The base URL, API key and API version are
 * supplied on each call, and the platform's Bearer configurer is attached to the requests.
 */
package org.talend.components.claude.service;

import java.io.Serializable;

import javax.json.JsonObject;

import org.talend.components.common.service.http.bearer.BearerAuthConfigurer;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

@Service
@UseConfigurer(BearerAuthConfigurer.class)
public interface ClaudeRestClient extends HttpClient, Serializable {

    /**
     * Sends GET {baseUrl}/v1/models with the key in x-api-key and the API version in
     * anthropic-version. It returns the JSON body together with the response status.
     */
    @Request(method = "GET", path = "v1/models")
    Response<JsonObject> getModels(@Base String baseUrl, @Header("x-api-key") String apiKey,
            @Header("anthropic-version") String apiVersion);
}
