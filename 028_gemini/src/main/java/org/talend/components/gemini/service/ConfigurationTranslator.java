/*
 * Turns a Gemini dataset configuration into the generic HTTP client's RequestConfig. A fresh
 * Datastore and Dataset are built from the Gemini datastore and dataset settings and attached to
 * the caller's RequestConfig. They carry a POST, an API key header, a JSON body and the output
 * settings. The body is chosen first, either the user's JSON or the generate template, and only
 * then passed through SubstituteService, so placeholders are resolved in whichever body is sent.
 */
package org.talend.components.gemini.service;

import java.util.Arrays;

import org.talend.components.common.httpclient.api.BodyFormat;
import org.talend.components.gemini.common.GeminiConstants;
import org.talend.components.gemini.common.Utils;
import org.talend.components.gemini.dataset.GeminiDataset;
import org.talend.components.gemini.datastore.GeminiDatastore;
import org.talend.components.gemini.processor.GeminiClientConfiguration;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.HttpVersion;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.RequestBody;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class ConfigurationTranslator extends BaseService {

    /**
     * Resolves the configuration placeholders in the chosen body; the framework injects it.
     */
    @Service
    private SubstituteService substituteService;

    /**
     * Fills requestConfig in place and returns it: POST to {base}/{version}/models/{model}{endpoint}, the key in the
     * x-goog-api-key header, the user's JSON body or the generateContent one, with the {.config.*} placeholders
     * replaced.
     */
    public RequestConfig translateClientConfig(final RequestConfig requestConfig, final GeminiClientConfiguration config) {
        final GeminiDataset aiDataset = config.getDataset();
        final GeminiDataset.DatasetConfiguration aiDatasetConfig = aiDataset.getConfiguration();
        final GeminiDatastore aiDatastore = aiDataset.getDatastore();
        // Only the base URL is copied from the Gemini datastore; version, model and key go into
        // the resource and the header below.
        final Datastore requestDatastore = new Datastore();
        requestDatastore.setBase(aiDatastore.getBase());

        // the key goes in a header of its own, not in an Authorization header
        final Authentication authentication = new Authentication();
        // NoAuth is set explicitly, so the request datastore carries no authorization scheme next
        // to the key header.
        authentication.setType(Authorization.AuthorizationType.NoAuth);
        requestDatastore.setAuthentication(authentication);

        final Dataset requestDataset = new Dataset();
        requestConfig.setDataset(requestDataset);
        requestDataset.setDatastore(requestDatastore);
        requestDataset.setResource(Utils.getResource(aiDatastore.getApiVersion(), aiDatasetConfig.getModel(),
                aiDatasetConfig.getEndpoint()));
        requestDataset.setMethodType("POST");

        requestDataset.setHasHeaders(true);
        // Arrays.asList gives a fixed-size list holding only this one header, with destination
        // MAIN.
        requestDataset.setHeaders(Arrays.asList(
                new Header("x-goog-api-key", aiDatastore.getApiKey(), Header.HeaderQueryDestination.MAIN)));

        requestDataset.setFormat(aiDatasetConfig.getFormat());
        requestDataset.setSelector(aiDatasetConfig.getSelector());
        // BODY_ONLY is always used here, whatever the dataset holds.
        requestDataset.setReturnedContent(OutputContent.BODY_ONLY);
        requestDataset.setOutputKeyValuePairs(aiDatasetConfig.isOutputKeyValuePairs());
        requestDataset.setKeyValuePairs(aiDatasetConfig.getKeyValuePairs());

        requestDataset.setHasBody(true);
        final RequestBody requestBody = new RequestBody();
        requestDataset.setBody(requestBody);
        requestBody.setType(BodyFormat.JSON);
        // With useJSON on, the user's JSON is sent as typed; otherwise the fixed JSON_GENERATE
        // template is used.
        requestBody.setJsonValue(aiDatasetConfig.isUseJSON() ? aiDatasetConfig.getJsonValue() : GeminiConstants.JSON_GENERATE);
        // Substitution runs on the value just stored, after the choice, so placeholders work in
        // both the user body and the template; the result overwrites the stored value.
        requestBody.setJsonValue(substituteService.substitute(aiDatasetConfig, requestBody.getJsonValue()));

        // HTTP/1.1 is fixed here; any other version the caller's requestConfig held is replaced.
        requestConfig.setHttpVersion(HttpVersion.HTTP_1_1);
        return requestConfig;
    }

}
