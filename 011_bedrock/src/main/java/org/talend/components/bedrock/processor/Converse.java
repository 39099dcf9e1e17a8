/*
 * Sends text to a Bedrock model through the Converse API while keeping a multi-turn history on the
 * instance. Each doApiRequest call appends the user message and then the model's reply. The full
 * history is resent every time, so later calls carry the context of earlier ones. The instance is
 * stateful: reusing it continues the same conversation.
 */
package org.talend.components.bedrock.processor;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.Message;

@Slf4j
public class Converse implements ApiUtil {

    private BedrockRuntimeClient runtimeClient;

    private InferenceConfiguration inferenceConfiguration;

    private final BedrockClientProcessorConfiguration configuration;

    /**
     * The list alternates user and assistant messages, starting with a user message. It only
     * grows, so each request gets larger, and it is never cleared here.
     */
    private List<Message> conversation;

    public Converse(BedrockClientProcessorConfiguration configuration,
            BedrockRuntimeClient runtimeClient, InferenceConfiguration inferenceConfiguration) {
        this.configuration = configuration;
        this.runtimeClient = runtimeClient;
        this.inferenceConfiguration = inferenceConfiguration;
        this.conversation = new ArrayList<>();
    }

    @Override
    public String doApiRequest(String inputText) {
        Message message = Message.builder().content(ContentBlock.fromText(inputText))
                .role(ConversationRole.USER).build();
        this.conversation.add(message);

        // The whole conversation list is sent, not just the new message. After three calls the
        // request holds five messages: three user turns plus the two earlier replies.
        ConverseResponse response =
                this.runtimeClient.converse(request -> request.modelId(configuration.getDataset().getModelId())
                        .messages(this.conversation).inferenceConfig(this.inferenceConfiguration));

        log.debug("Response: {}", response);

        // Get the model's reply message from the response object.
        Message resMessage = response.output().message();

        // Add the response message to the conversation.
        this.conversation.add(resMessage);

        // Only the first content block's text is returned. Any further blocks are kept in the
        // history but not returned.
        return resMessage.content().get(0).text();
    }

}
