/*
 * Asks an Ollama server for its installed models through a langchain4j client built from the
 * datastore's host. It turns that list into model-name suggestions, a connection health check and
 * exact-name existence tests. Each lookup builds a fresh client with one retry and request and
 * response logging switched off, so calls share no client state. The service also supplies the
 * processor's design-time output schema, checks that the timeout option is a positive whole
 * number, and copies incoming record entries into an output builder.
 */
package org.talend.components.ollama.service;

import dev.langchain4j.http.client.jdk.JdkHttpClient;
import dev.langchain4j.model.ollama.OllamaModel;
import dev.langchain4j.model.ollama.OllamaModels;
import dev.langchain4j.model.output.Response;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.ollama.datastore.OllamaDatastore;
import org.talend.components.ollama.processor.OllamaClientProcessorConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.asyncvalidation.AsyncValidation;
import org.talend.sdk.component.api.service.asyncvalidation.ValidationResult;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.record.RecordService;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Slf4j
@Service
public class OllamaService implements Serializable {

    @Service
    private I18n i18n;

    @Service
    private RecordBuilderFactory factory;

    @Service
    private transient RecordService recordService;

    @Suggestions("SUGGEST_MODEL")
    public SuggestionValues models(final OllamaDatastore datastore) {
        // Any failure reaching the server or reading the models is logged, and the caller gets an
        // empty suggestion list instead of an exception.
        try {
            return getSuggestionValues(findAvailableModels(datastore));
        } catch (Exception e) {
            log.warn(i18n.canNotFindModel(), e);
            return new SuggestionValues(true, Collections.emptyList());
        }
    }

    /**
     * Each model name is both the item id and its label, so a name "m1" becomes Item("m1", "m1").
     */
    public SuggestionValues getSuggestionValues(List<String> availableModels) {
        final List<SuggestionValues.Item> modelNames =
                availableModels.stream().map(modelName -> new SuggestionValues.Item(modelName, modelName))
                        .collect(Collectors.toList());
        return new SuggestionValues(false, modelNames);
    }

    private List<String> findAvailableModels(OllamaDatastore datastore) {
        // The HTTP request is sent only by availableModels(), so network or server errors surface
        // as exceptions to the callers of this method.
        return convertModel2String(new OllamaModels(new OllamaModels.OllamaModelsBuilder()
                .baseUrl(datastore.getHost())
                .logResponses(false)
                .logRequests(false)
                .maxRetries(1)
                .httpClientBuilder(JdkHttpClient.builder()))
                .availableModels());
    }

    public boolean isModelExist(OllamaDatastore datastore, String modelName) {
        return isModelExist(findAvailableModels(datastore), modelName);
    }

    public boolean isModelExist(List<String> availableModels, String modelName) {
        // Matching is exact and case-sensitive through String.equals, and an empty list always
        // yields false.
        return availableModels.stream().anyMatch(name -> name.equals(modelName));
    }

    public List<String> convertModel2String(Response<List<OllamaModel>> availableModels) {
        // Keeps only each model's name from the response content, in the order the list holds
        // them.
        return availableModels.content().stream().map(OllamaModel::getName).collect(Collectors.toList());
    }

    @HealthCheck("OLLAMA_HEALTH_CHECK")
    public HealthCheckStatus validateConnection(@Option final OllamaDatastore datastore) {
        try {
            // Success means only that the model list could be fetched; the returned list is
            // discarded.
            findAvailableModels(datastore);
        } catch (Exception e) {
            // The exception message becomes the KO reason, and getMessage() may return null.
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, e.getMessage());
        }

        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.connectSuccess());
    }

    // On the main flow the incoming entries are kept and the result column is appended once
    @DiscoverSchemaExtended("OllamaFixColumn")
    public Schema discoverProcessorSchema(final Schema incomingSchema,
            @Option("configuration") final OllamaClientProcessorConfiguration configuration, final String branch) {
        // Only the main FLOW branch with an input column configured keeps the incoming entries;
        // any other branch, or a null input column, gets a schema holding just outputResult.
        if ("FLOW".equals(branch)
                && configuration.getDataset().getConfiguration().getInputColumn() != null) {
            Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
            // Dropping an incoming outputResult entry before appending a new one avoids a
            // duplicate column, so incoming entries id and outputResult come out as id followed by
            // a single outputResult.
            incomingSchema.getAllEntries().filter(entry -> !"outputResult".equals(entry.getName()))
                    .forEach(entry -> builder.withEntry(factory.newEntryBuilder(entry).build()));
            return builder
                    .withEntry(factory.newEntryBuilder().withName("outputResult").withType(Schema.Type.STRING).build())
                    .build();
        }
        return factory.newSchemaBuilder(Schema.Type.RECORD)
                .withEntry(factory.newEntryBuilder().withName("outputResult").withType(Schema.Type.STRING).build())
                .build();
    }

    @AsyncValidation("TIMEOUT_VALIDATION")
    public ValidationResult validationTimeout(String timeout) {
        try {
            // Long.parseLong throws NumberFormatException on null, blank, decimal or out-of-range
            // text, which gives the same KO message as zero or negative values; "30" passes, while
            // "0" and "abc" fail.
            long timeoutValue = Long.parseLong(timeout);
            if (timeoutValue <= 0) {
                return new ValidationResult(ValidationResult.Status.KO, i18n.timeoutMoreZero(timeout));
            }
            return new ValidationResult(ValidationResult.Status.OK, null);
        } catch (NumberFormatException e) {
            return new ValidationResult(ValidationResult.Status.KO, i18n.timeoutMoreZero(timeout));
        }
    }

    public void forwardRecord(Record defaultInput, Record.Builder builder, Schema.Entry entry) {
        // forwardEntry reports whether RecordService copied the entry itself.
        final boolean forwarded = recordService.forwardEntry(defaultInput, builder, entry.getName(), entry);
        if (!forwarded) {
            // As a fallback, the value is read by name as a plain Object and written back under
            // the same entry definition.
            builder.with(entry, defaultInput.get(Object.class, entry.getName()));
        }
    }
}
