package org.talend.components.bedrock.service;

import java.util.List;

import lombok.AccessLevel;
import lombok.Setter;

import org.talend.components.awsv2.common.service.CommonUIAction;
import org.talend.components.bedrock.datastore.BedrockDatastore;
import org.talend.components.bedrock.processor.BedrockClientProcessorConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.DiscoverSchemaException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

import software.amazon.awssdk.services.bedrock.BedrockClient;
import software.amazon.awssdk.services.bedrock.model.FoundationModelSummary;
import software.amazon.awssdk.services.bedrock.model.ListFoundationModelsResponse;

/**
 * Supplies the UI actions for the Bedrock components: region suggestions inherited from
 * CommonUIAction, model suggestions fetched live for the account behind a datastore, and a schema
 * discovery hook for the Client processor. The model action relies on the injected BedrockService
 * to build its client.
 */
@Service
@Setter(AccessLevel.PACKAGE)
public class UIServices extends CommonUIAction {

    public static final String ACTION_SUGGESTION_MODELS = "ACTION_SUGGESTION_MODELS";

    @Service
    BedrockService service;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    /**
     * Re-exposes the inherited region list under the ACTION_SUGGESTION_REGION id.
     */
    @Override
    @Suggestions("ACTION_SUGGESTION_REGION")
    public SuggestionValues suggestionRegions() {
        return super.suggestionRegions();
    }

    @Suggestions(ACTION_SUGGESTION_MODELS)
    public SuggestionValues suggestionModels(BedrockDatastore datastore) {
        // A new client is built for each suggestion request and is closed by try-with-resources
        // once the model list has been read.
        try (BedrockClient client = service.getClient(datastore)) {
            ListFoundationModelsResponse listFoundationModelsResponse = client.listFoundationModels(r -> {
            });
            List<FoundationModelSummary> foundationModelSummaries = listFoundationModelsResponse.modelSummaries();
            // Each model becomes an item whose value is the model id and whose label is its
            // display name. Items are ordered by label, ignoring case.
            List<SuggestionValues.Item> collect = foundationModelSummaries.stream()
                    .map(e -> new SuggestionValues.Item(e.modelId(), e.modelName()))
                    .sorted((k, v) -> k.getLabel().compareToIgnoreCase(v.getLabel()))
                    .toList();
            return new SuggestionValues(true, collect);
        }
    }

    @DiscoverSchemaExtended("Client")
    public Schema guessSchema(@Option("configuration") final BedrockClientProcessorConfiguration config) {
        // No schema is computed here. The exception carries EXECUTE_MOCK_JOB, which hands
        // discovery back to the framework to run a mock job instead.
        throw new DiscoverSchemaException("", DiscoverSchemaException.HandleErrorWith.EXECUTE_MOCK_JOB);
    }
}
