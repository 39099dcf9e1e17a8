/*
 * Sends raw text as the request body to a Bedrock model through InvokeModel and returns the
 * decoded UTF-8 response. If a selector is configured, it extracts a value from the JSON response
 * with a JSON Pointer instead. The client and configuration are injected, and no state is kept
 * between calls.
 */
package org.talend.components.bedrock.processor;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.json.JSONPointer;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;
import software.amazon.awssdk.utils.StringUtils;

@Slf4j
public class InvokeModel implements ApiUtil {

    private BedrockRuntimeClient runtimeClient;

    private final BedrockClientProcessorConfiguration configuration;

    public InvokeModel(BedrockClientProcessorConfiguration configuration,
            BedrockRuntimeClient runtimeClient) {
        this.configuration = configuration;
        this.runtimeClient = runtimeClient;
    }

    @Override
    public String doApiRequest(String inputText) {
        log.debug("Request body:" + inputText);
        // The input is passed through as the body unchanged, so it must already be in the request
        // format the chosen model expects.
        InvokeModelResponse response = runtimeClient
                .invokeModel(request -> request.body(SdkBytes.fromUtf8String(inputText))
                        .modelId(configuration.getDataset().getModelId()));

        String responseString = response.body().asUtf8String();
        log.debug("Response:" + responseString);
        // For example, the selector "/content/0/text" applied to {"content":[{"text":"hi"}]}
        // yields "hi".
        if (StringUtils.isEmpty(configuration.getSelector())
                || configuration.getSelector().equals("/")) {
            return responseString;
        }
        // The response must parse as a JSON object, otherwise the JSONObject constructor throws.
        // String.valueOf renders nested objects and arrays as JSON text.
        return String.valueOf(
                new JSONPointer(configuration.getSelector()).queryFrom(new JSONObject(responseString)));
    }

}
