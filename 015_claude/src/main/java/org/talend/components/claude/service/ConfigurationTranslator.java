/*
 * Turns a Claude dataset into a generic HTTP RequestConfig. It builds a POST request to the
 * dataset's endpoint on the datastore's base URL, adds the API key and version as headers, and
 * copies the output settings. The JSON body is either the user's own or a default message
 * template, and SubstituteService then fills in its config placeholders.
 */
package org.talend.components.claude.service;

import java.util.Arrays;

import org.talend.components.claude.dataset.ClaudeDataset;
import org.talend.components.claude.datastore.ClaudeDatastore;
import org.talend.components.claude.processor.ClaudeClientConfiguration;
import org.talend.components.common.httpclient.api.BodyFormat;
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

    @Service
    private SubstituteService substituteService;

    /**
     * Mutates requestConfig and returns that same instance. Both config.getDataset() and its
     * datastore must be non-null, or the first lines throw NullPointerException.
     */
    public RequestConfig translateClientConfig(final RequestConfig requestConfig, final ClaudeClientConfiguration config) {
        final ClaudeDataset aiDataset = config.getDataset();
        final ClaudeDataset.DatasetConfiguration aiDatasetConfig = aiDataset.getConfiguration();
        final ClaudeDatastore aiDatastore = aiDataset.getDatastore();
        final Datastore requestDatastore = new Datastore();
        requestDatastore.setBase(aiDatastore.getBase());

        // Authentication
        final Authentication authentication = new Authentication();
        // Authentication is turned off because the key travels in the x-api-key header added
        // below, not in an Authorization header.
        authentication.setType(Authorization.AuthorizationType.NoAuth);
        requestDatastore.setAuthentication(authentication);

        // --- dataset translation ---

        // base configuration
        final Dataset requestDataset = new Dataset();
        // The dataset is attached before it is filled. That works because later setters change the
        // same object that requestConfig holds.
        requestConfig.setDataset(requestDataset);
        requestDataset.setDatastore(requestDatastore);
        requestDataset.setResource(aiDatasetConfig.getEndpoint());
        requestDataset.setMethodType("POST");

        // headers
        requestDataset.setHasHeaders(true);
        // Both headers go to the main request. Arrays.asList gives a fixed-size list, so callers
        // cannot add headers to it.
        requestDataset.setHeaders(Arrays.asList(
                new Header("x-api-key", aiDatastore.getApiKey(),
                        Header.HeaderQueryDestination.MAIN),
                new Header("anthropic-version", aiDatastore.getApiVersion(),
                        Header.HeaderQueryDestination.MAIN)));

        // output configuration
        requestDataset.setFormat(aiDatasetConfig.getFormat());
        requestDataset.setSelector(aiDatasetConfig.getSelector());
        // Only the response body is passed on, and the selector and format above are applied to
        // it.
        requestDataset.setReturnedContent(OutputContent.BODY_ONLY);
        requestDataset.setOutputKeyValuePairs(aiDatasetConfig.isOutputKeyValuePairs());
        requestDataset.setKeyValuePairs(aiDatasetConfig.getKeyValuePairs());

        // --- body ---
        requestDataset.setHasBody(true);
        final RequestBody requestBody = new RequestBody();
        requestDataset.setBody(requestBody);
        requestBody.setType(BodyFormat.JSON);
        // When useJSON is false, a default Messages body is used with max_tokens fixed at 1024.
        // Its {.config.model} and {.config.prompt} placeholders carry the .config prefix that the
        // substitution after this statement resolves from the dataset configuration.
        requestBody.setJsonValue(aiDatasetConfig.isUseJSON()
                ? aiDatasetConfig.getJsonValue()
                : "{\n"
                        + "  \"model\": \"{.config.model}\",\n"
                        + "  \"max_tokens\": 1024,\n"
                        + "  \"system\": \"{.config.prompt}\",\n"
                        + "  \"messages\": [\n"
                        + "    {\"role\": \"user\", \"content\": \"{.input.content}\"}\n"
                        + "  ]\n"
                        + "}");

        // apply substitution
        requestBody.setJsonValue(substituteService.substitute(aiDatasetConfig, requestBody.getJsonValue()));

        // --- request configuration ---
        requestConfig.setHttpVersion(HttpVersion.HTTP_1_1);

        return requestConfig;
    }

}
