/*
 * Posts client credentials as JSON to the v2/token path under a base URL given on each call, and
 * returns the parsed token answer. The two-argument form fixes the content type, so callers pass
 * only the base URL and the payload.
 */
package org.talend.components.salesforce.marketing.service;

import org.talend.components.salesforce.marketing.service.data.AuthPayload;
import org.talend.components.salesforce.marketing.service.data.OAuthResponse;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;

/**
 * The token endpoint of the tenant's authentication URL: client credentials in, an access token out.
 */
public interface SFMHttpClient extends HttpClient {

    @Request(path = "v2/token", method = "POST")
    Response<OAuthResponse> restAuth(@Base String baseUrl, @Header("Content-Type") String contentType, AuthPayload payload);

    /**
     * Sends the payload with the JSON content type.
     */
    default Response<OAuthResponse> restAuth(final String baseUrl, final AuthPayload payload) {
        return restAuth(baseUrl, "application/json", payload);
    }
}
