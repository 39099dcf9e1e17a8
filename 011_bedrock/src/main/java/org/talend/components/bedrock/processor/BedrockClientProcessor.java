package org.talend.components.bedrock.processor;

import java.io.Serializable;
import java.io.StringReader;

import javax.annotation.PostConstruct;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParsingException;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.bedrock.datastore.BedrockDatastore;
import org.talend.components.bedrock.service.BedrockService;
import org.talend.components.bedrock.service.SubstituteService;
import org.talend.components.common.stream.input.json.JsonToRecord;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;

/**
 * Processor that turns each input record into one Bedrock model call and emits one record built
 * from the response. Fields marked transient are rebuilt in init() after the instance is
 * serialized; only configuration, service, recordBuilderFactory and substituteService travel with it.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "Client")
@Processor(name = "Client")
@Documentation("Bedrock Processor.")
@Slf4j
public class BedrockClientProcessor implements Serializable {

    private final BedrockClientProcessorConfiguration configuration;

    private BedrockService service;

    /**
     * Injected connection takes precedence over the dataset's own datastore when present; when
     * null, init() falls back to the dataset.
     */
    @Connection
    private transient BedrockDatastore connection;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    private RecordBuilderFactory recordBuilderFactory;

    private transient ApiUtil apiUtil;

    private final SubstituteService substituteService;

    private transient JsonToRecord jsonToRecord;

    public BedrockClientProcessor(@Option("configuration") final BedrockClientProcessorConfiguration configuration,
            final BedrockService service,
            RecordBuilderFactory recordBuilderFactory,
            SubstituteService substituteService) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
        this.substituteService = substituteService;
    }

    @PostConstruct
    public void init() {
        // Pick the datastore first, because the version is written onto it and must be set before
        // the runtime client is built, since HttpClientHelper reads it as the default user agent.
        BedrockDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // Product version to AWS API call.
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_PRODUCT_VERSION")));
        BedrockRuntimeClient runtimeClient = service.getRuntimeClient(currentDatastore);
        // The runtime client is created once here and reused for every record, so per-record
        // settings cannot change the endpoint or credentials.
        apiUtil = new InvokeModel(configuration, runtimeClient);
        jsonToRecord = new JsonToRecord(recordBuilderFactory, true);
    }

    @ElementListener
    public void onNext(
            @Input final Record input,
            @Output final OutputEmitter<Record> defaultOutput) {
        // get request body from configuration and substitute with input record
        String requestBody = substituteService.substituteInputWithInputRecord(input, configuration.getRequestBody());
        // call the bedrock API with the request body
        String text = apiUtil.doApiRequest(requestBody);
        // convert the text to a record
        Record source = readJson(text);
        Record output;
        // With key/value output enabled, source may be null when the response was empty; otherwise
        // a null source is emitted as is.
        if (configuration.isOutputKeyValuePairs())
            // if output key value pairs is enabled, build a record with the extracted key
            // values
            output = substituteService.buildExtractedKeyValuesRecord(true, input, source,
                    configuration.getKeyValuePairs());
        else
            output = source;
        // emit the record
        defaultOutput.emit(output);
    }

    /**
     * Turns the model's text answer into a record. Returns null for null, blank or the literal
     * "null" text; a JSON object becomes a structured record; anything else becomes a single
     * string field.
     */
    public Record readJson(String json) {
        // Only if json is not null and not empty string, we can read the json
        if (json == null || json.trim().isEmpty() || json.trim().equals("null")) {
            log.warn("Received empty JSON response. Please check your json filter.");
            return null;
        }
        log.debug("Received sub-part of JSON response:" + json);
        try {
            // readObject throws JsonParsingException on malformed text and ClassCastException when
            // the top level is an array or scalar, e.g. "[1,2]"; both land in the CONTENT_BLOCK
            // fallback.
            try (JsonReader reader = Json.createReader(new StringReader(json))) {
                JsonObject jsonObject = reader.readObject();
                return jsonToRecord.toRecord(jsonObject);
            }
        } catch (JsonParsingException | ClassCastException e) {
            // if the json is not a valid object, return the whole text in a field named
            // CONTENT_BLOCK, as we can have simple string answers from the API.
            return recordBuilderFactory.newRecordBuilder().withString("CONTENT_BLOCK", json).build();
        }
    }

}
