/*
 * Declares the framework's HTTP client for listing Gemini models. getModels sends GET
 * {baseUrl}/models with the API key in the x-goog-api-key header and returns the status and JSON
 * body, which UIActionService then checks.
 */
package org.talend.components.gemini.service;

import java.io.Serializable;

import javax.json.JsonObject;

import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;

@Service
public interface GeminiRestClient extends HttpClient, Serializable {

    /**
     * Lists the available models; baseUrl ends with the API version (Utils.getRequestURL with no model).
     */
    @Request(method = "GET", path = "models")
    Response<JsonObject> getModels(@Base String baseUrl, @Header("x-goog-api-key") String apiKey);
}
