/*
 * Sends a prompt, and optionally one column value, to an Ollama chat model and emits the generated
 * text in the outputResult column. init builds the chat model from the dataset's host, model and
 * timeout, then checks the host and the model once and caches both results, which generateResult
 * reads later. When the input column exists and holds a non-empty value, the prompt goes as the
 * system message and the value as the user message, and the reply is added to a copy of the
 * record. A missing or empty value passes the record through with no model call. With no input
 * record or no column name, only the prompt is sent, and a record holding only the reply is
 * emitted.
 */
package org.talend.components.ollama.processor;

import static org.talend.components.ollama.common.OllamaConstants.OUTPUTCOLUMN;
import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.http.client.jdk.JdkHttpClient;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.ollama.OllamaChatModel;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.ollama.datastore.OllamaDatastore;
import org.talend.components.ollama.service.I18n;
import org.talend.components.ollama.service.OllamaService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.record.RecordService;

@Version(1)
@Icon(value = CUSTOM, custom = "tOllamaClient")
@Processor(name = "Client")
@Documentation("Sends prompts to an Ollama server and returns the generated text responses.")
public class OllamaClientProcessor implements Serializable {

    private final OllamaClientProcessorConfiguration configuration;

    private final OllamaService service;

    private final RecordService recordService;

    private final RecordBuilderFactory builderFactory;

    /**
     * Transient, so it is left out of serialization; init builds it, so init has to run before
     * onNext.
     */
    private transient ChatModel chatModel;

    /**
     * Cached by init; generateResult returns an empty string unless this and isModelExist are both
     * true.
     */
    private boolean isHostValid;

    private boolean isModelExist;

    private final I18n i18n;

    // When set, failed host/model checks do not throw
    @Setter
    private boolean junitMode;

    public OllamaClientProcessor(@Option("configuration") final OllamaClientProcessorConfiguration configuration,
            final OllamaService service, RecordBuilderFactory builderFactory, RecordService recordService, final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.recordService = recordService;
        this.builderFactory = builderFactory;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
        String host = this.configuration.getDataset().getDatastore().getHost();
        String modelName = this.configuration.getDataset().getConfiguration().getModel();
        // Long.parseLong throws NumberFormatException on empty or non-numeric text, failing init
        // before either check runs.
        String timeout = this.configuration.getDataset().getConfiguration().getTimeout();
        this.chatModel = OllamaChatModel.builder()
                .baseUrl(host)
                .modelName(modelName)
                .timeout(Duration.ofMillis(Long.parseLong(timeout)))
                .httpClientBuilder(JdkHttpClient.builder())
                .build();
        // The order matters: isModelExist reads the isHostValid field, so the model lookup is
        // skipped and reported false when the host failed.
        this.isHostValid = isHostValid();
        this.isModelExist = isModelExist(modelName);
    }

    private boolean isModelExist(String modelName) {
        // Short-circuits, so an invalid host means the service is not called and the result is
        // false.
        boolean result = isHostValid && service.isModelExist(configuration.getDataset().getDatastore(), modelName);
        handleModelResultCheck(result, modelName);
        return result;
    }

    private void handleModelResultCheck(boolean result, String modelName) {
        // Throws unless junitMode is set; in junitMode the false result is kept and makes
        // generateResult return an empty string.
        if (!result && !junitMode) {
            throw new IllegalArgumentException(i18n.modelIsNotExist(modelName));
        }
    }

    private boolean isHostValid() {
        OllamaDatastore datastore = configuration.getDataset().getDatastore();
        // Only status OK counts as a valid host; any other status is treated as a failure.
        boolean result = service.validateConnection(datastore).getStatus() == HealthCheckStatus.Status.OK;
        handleHostResultCheck(result, datastore.getHost());
        return result;
    }

    private void handleHostResultCheck(boolean result, String host) {
        if (!result && !junitMode) {
            throw new IllegalArgumentException(i18n.hostIsNotInvalid(host));
        }
    }

    @ElementListener
    public void onNext(@Input final Record defaultInput, @Output final OutputEmitter<Record> defaultOutput) {
        String inputColumn = configuration.getDataset().getConfiguration().getInputColumn();
        // A null input or an empty column name falls through to prompt-only mode, even when a
        // record arrived.
        if (defaultInput != null && !StringUtils.isEmpty(inputColumn)) {
            Schema inputSchema = defaultInput.getSchema();
            Record.Builder builder = builderFactory.newRecordBuilder();
            // A column absent from the schema, or one whose string value is null or empty, leaves
            // the record unchanged and skips the model call.
            if (inputSchema.getEntry(inputColumn) == null
                    || StringUtils.isEmpty(defaultInput.getString(inputColumn))) {
                passRecordNoModify(defaultInput, defaultOutput, inputSchema, builder);
            } else {
                passRecordAndFillOutputColumn(defaultInput, defaultOutput, inputSchema, inputColumn);
            }
        } else {
            handleInputMode(defaultOutput);
        }
    }

    private void handleInputMode(OutputEmitter<Record> defaultOutput) {
        String prompt = configuration.getDataset().getConfiguration().getPrompt();
        String result = generateResult(createSingleUserMessageList(prompt));
        Record.Builder builder = builderFactory.newRecordBuilder();
        builder.withString(OUTPUTCOLUMN, result);
        defaultOutput.emit(builder.build());
    }

    private void passRecordNoModify(Record defaultInput, OutputEmitter<Record> defaultOutput, Schema inputSchema,
            Record.Builder builder) {
        // Copies every entry, including any existing outputResult column, through the service.
        for (Schema.Entry entry : inputSchema.getEntries()) {
            service.forwardRecord(defaultInput, builder, entry);
        }
        defaultOutput.emit(builder.build());
    }

    private void passRecordAndFillOutputColumn(Record defaultInput, OutputEmitter<Record> defaultOutput, Schema inputSchema,
            String inputColumn) {
        String prompt = configuration.getDataset().getConfiguration().getPrompt();
        Schema.Entry entry = inputSchema.getEntry(inputColumn);
        // Read as Object so a non-string column still reaches the model through toString in
        // createMessageList.
        Object inputObject = defaultInput.get(Object.class, entry.getName());
        String result = generateResult(createMessageList(prompt, inputObject));
        Record.Builder builder = builderFactory.newRecordBuilder();
        // Skips an existing outputResult entry so the new value replaces it instead of being added
        // twice; for example, input {id, text, outputResult} emits id, text, then the fresh
        // outputResult.
        copyOthers(defaultInput, builder, inputSchema.getEntries(), OUTPUTCOLUMN);
        builder.withString(OUTPUTCOLUMN, result);
        defaultOutput.emit(builder.build());
    }

    // The prompt becomes the system message, the column value the user message
    private List<ChatMessage> createMessageList(String prompt, Object inputObject) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        chatMessages.add(new SystemMessage(prompt));
        chatMessages.add(new UserMessage(inputObject.toString()));
        return chatMessages;
    }

    /**
     * In prompt-only mode the prompt is sent as the user message, not as a system message.
     */
    private List<ChatMessage> createSingleUserMessageList(String prompt) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        chatMessages.add(new UserMessage(prompt));
        return chatMessages;
    }

    private String generateResult(List<ChatMessage> messageList) {
        // For example, in junitMode with a failed host check both flags are false, so every record
        // gets an empty outputResult and the server is never contacted.
        if (isHostValid && isModelExist) {
            // A blocking call that returns the text of the model's reply message.
            return chatModel.chat(messageList).aiMessage().text();
        }
        return "";

    }

    private void copyOthers(Record defaultInput, Record.Builder builder, List<Schema.Entry> entryList, String outputCol) {
        for (Schema.Entry entry : entryList) {
            // Names are compared exactly, so only an entry named outputCol is left out.
            if (!entry.getName().equals(outputCol)) {
                service.forwardRecord(defaultInput, builder, entry);
            }
        }
    }
}
