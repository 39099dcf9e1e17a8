/*
 * Backs the design-time actions of the Pinecone component: a connection check, schema discovery
 * and two suggestion lists. The health check and the index suggestion call the index list directly
 * through PineRestClient with the user's key. Schema discovery returns a fixed record schema for
 * each operation and makes no request. The namespace suggestion builds a temporary GET_INDEX_STATS
 * configuration, runs it through a new PineconeClient with one empty record, and turns the
 * non-empty namespace values of the emitted records into suggestion items.
 */
package org.talend.components.pinecone.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.components.pinecone.datastore.PineconeDatastore;
import org.talend.components.pinecone.processor.PineconeClient;
import org.talend.components.pinecone.processor.PineconeClientConfiguration;
import org.talend.components.pinecone.service.configuration.PineconeInputFacadeService;
import org.talend.components.pinecone.service.response.PineconeErrorResponseService;
import org.talend.components.pinecone.service.response.PineconeOutputBodyService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Service
public class UIActionService extends BaseService {
    
    /**
     * The three constants are the names the handlers below are registered under, so changing one
     * changes the action id the UI refers to.
     */
    public static final String SUGGEST_INDEX_ENDPOINT = "SUGGEST_INDEX_ENDPOINT";
    
    public static final String SUGGEST_NAMESPACES = "SUGGEST_NAMESPACES";
    
    public static final String ACTION_HEALTH_CHECK = "ACTION_HEALTH_CHECK";
    
    /**
     * Only used for listIndexes, in the health check and in the index endpoint suggestion.
     */
    @Service
    private PineRestClient restClient;
    
    /**
     * This field and the service fields after it, up to pineI18n, are only used here to construct
     * the PineconeClient in getNamespaces. The exception is i18n, which also supplies the message
     * for schema discovery errors.
     */
    @Service
    private HTTPClientService client;
    
    @Service
    private RecordBuilderService recordBuilder;
    
    @Service
    private I18n i18n;
    
    @Service
    private PineconeInputFacadeService facadeService;
    
    @Service
    private PineconeOutputBodyService outputService;
    
    @Service
    private PineconeErrorResponseService errorResponseService;
    
    @Service
    private PineconeI18n pineI18n;
    
    @Service
    private RecordBuilderFactory factory;

    /**
     * An empty or null key returns KO without any request. Any status other than 200, for example
     * 403 or 500, returns KO with the response's error body as text.
     */
    @HealthCheck(ACTION_HEALTH_CHECK)
    public HealthCheckStatus healthCheck(final PineconeDatastore pineDatastore) {
        if (StringUtils.isEmpty(pineDatastore.getApiKey())) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, pineI18n.errorApiKeyIsRequired());
        }
        // The host is fixed. Listing indexes goes to the global API host, not to the index
        // endpoint stored in the dataset.
        final Response<JsonObject> listIndexes = restClient.listIndexes("https://api.pinecone.io", pineDatastore.getApiKey());
        if (listIndexes.status() != 200) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, pineI18n.failedConnection(listIndexes.error(String.class)));
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, pineI18n.successConnection());
    }
    
    /**
     * Chooses the schema only from the dataset's operation and sends no request. Entries without
     * withNullable keep the entry builder's default nullability.
     */
    @DiscoverSchemaExtended("Client")
    public Schema discoverSchema(@Option("configuration") final PineconeClientConfiguration configuration) {
        final PineconeDataset.Operation operation = configuration.getDataset().getOperation();
        // Here only namespace and vectorCount are declared nullable.
        if (operation == PineconeDataset.Operation.GET_INDEX_STATS) {
            return factory.newSchemaBuilder(Schema.Type.RECORD)
                    .withEntry(factory.newEntryBuilder()
                            .withName("namespace")
                            .withNullable(true)
                            .withType(Schema.Type.STRING)
                            .build())
                    .withEntry(factory.newEntryBuilder()
                            .withName("vectorCount")
                            .withNullable(true)
                            .withType(Schema.Type.LONG)
                            .build())
                    .withEntry(factory.newEntryBuilder()
                            .withName("indexFullness")
                            .withType(Schema.Type.DOUBLE)
                            .build())
                    .withEntry(factory.newEntryBuilder()
                            .withName("dimension")
                            .withType(Schema.Type.INT)
                            .build())
                    .withEntry(factory.newEntryBuilder()
                            .withName("totalVectorCount")
                            .withType(Schema.Type.LONG)
                            .build())
                    .build();
        }
        // metadata is declared as a RECORD entry without an element schema, and values as an array
        // of DOUBLE.
        if (operation == PineconeDataset.Operation.FETCH) {
            return factory.newSchemaBuilder(Schema.Type.RECORD)
                    .withEntry(factory.newEntryBuilder()
                            .withName("id")
                            .withType(Schema.Type.STRING)
                            .build())
                    .withEntry(factory.newEntryBuilder()
                            .withName("metadata")
                            .withType(Schema.Type.RECORD)
                            .build())
                    .withEntry(factory.newEntryBuilder()
                            .withName("values")
                            .withType(Schema.Type.ARRAY)
                            .withElementSchema(factory.newSchemaBuilder(Schema.Type.DOUBLE).build())
                            .build())
                    .build();
        }
        // Same layout as FETCH plus a score column, except that metadata is nullable here.
        if (operation == PineconeDataset.Operation.QUERY) {
            return factory.newSchemaBuilder(Schema.Type.RECORD)
                    .withEntry(factory.newEntryBuilder().withName("score").withType(Schema.Type.DOUBLE).build())
                    .withEntry(factory.newEntryBuilder().withName("id").withType(Schema.Type.STRING).build())
                    .withEntry(factory.newEntryBuilder().withName("metadata").withNullable(true).withType(Schema.Type.RECORD).build())
                    .withEntry(factory.newEntryBuilder().withName("values")
                            .withType(Schema.Type.ARRAY)
                            .withElementSchema(factory.newSchemaBuilder(Schema.Type.DOUBLE).build())
                            .build())
                    .build();
        }
        // The write operations yield an empty record schema.
        if (operation == PineconeDataset.Operation.UPDATE
                || operation == PineconeDataset.Operation.DELETE
                || operation == PineconeDataset.Operation.UPSERT) {
            return factory.newSchemaBuilder(Schema.Type.RECORD).build();
        }
        // Reached for any other operation, including a null one, because every comparison above is
        // then false.
        throw new ComponentException(i18n.notAllowedToExecCallForDiscoverSchema());
    }

    @Suggestions(SUGGEST_INDEX_ENDPOINT)
    public SuggestionValues getIndexEndpoint(final String apiKey) {
        // The key is not checked for emptiness here. Any non-200 status becomes a USER error
        // carrying the response's error body.
        final Response<JsonObject> listResponse = restClient.listIndexes("https://api.pinecone.io", apiKey);
        if (listResponse.status() != 200) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, listResponse.error(String.class));
        }
        final JsonArray indexes = listResponse.body().getJsonArray("indexes");
        final List<SuggestionValues.Item> items = indexes.getValuesAs(jsonValue -> new SuggestionValues.Item(
                "https://" + jsonValue.asJsonObject().getString("host"),
                String.format("%s (%s)", jsonValue.asJsonObject().getString("name"),
                        jsonValue.asJsonObject().getJsonObject("status").getString("state"))
        ));
        // The true flag marks the list as cacheable.
        return new SuggestionValues(
                true,
               items);
    }

    @Suggestions(SUGGEST_NAMESPACES)
    public SuggestionValues getNamespaces(final String indexHost, final String apiKey) {
        // The key is checked before the host, so when both are empty the key error is reported.
        if (StringUtils.isEmpty(apiKey)) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, pineI18n.errorApiKeyIsRequired());
        }
        if (StringUtils.isEmpty(indexHost)) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, pineI18n.errorIndexEndpointIsRequired());
        }
        // Only the endpoint, the operation and the key are set; every other setting keeps its
        // default.
        final PineconeClientConfiguration configuration = new PineconeClientConfiguration()
                .setDataset(new PineconeDataset()
                        .setIndexEndpoint(indexHost)
                        .setOperation(PineconeDataset.Operation.GET_INDEX_STATS)
                        .setDatastore(new PineconeDatastore().setApiKey(apiKey))
                );
        // A new client is built on each call, sharing the injected services.
        final PineconeClient pineClient = new PineconeClient(configuration,
                client,
                recordBuilder,
                i18n,
                errorResponseService,
                facadeService,
                outputService);
        
        final List<org.talend.sdk.component.api.record.Record> records = new ArrayList<>();
        // GET_INDEX_STATS is one of the operations validateInput lets through without checks, so
        // an empty record can serve as the input.
        final org.talend.sdk.component.api.record.Record record = factory.newRecordBuilder().build();
        // The list is read as soon as process returns, so it holds only records emitted during
        // this call.
        pineClient.process(record, records::add);
        // Records whose namespace is null or "" give no item. Each remaining name is both the id
        // and the label of its item.
        final List<SuggestionValues.Item> list = records.stream()
                  .map(r -> r.getString("namespace"))
                  .filter(Objects::nonNull)
                  .filter(StringUtils::isNotEmpty)
                  .map(it -> new SuggestionValues.Item(it, it))
                  .collect(Collectors.toList());
        return new SuggestionValues(
                true,
                list);
    }
}
