/*
 * Backs the component's UI actions: suggestions for the database, collection and partition fields,
 * and schema discovery for a dataset. Each action opens its own client through
 * MilvusService.createConnection and makes a single listing or describe call. It then closes the
 * client in a finally block through closeConnection, which tolerates the null left when opening
 * failed. Schema discovery converts the collection's Milvus field schemas into a record schema,
 * one entry per field.
 */
package org.talend.components.milvus.service;

import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.collection.response.ListCollectionsResp;
import io.milvus.v2.service.database.response.ListDatabasesResp;
import io.milvus.v2.service.partition.request.ListPartitionsReq;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.milvus.dataset.MilvusDataset;
import org.talend.components.milvus.datastore.MilvusDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

@Slf4j
@Setter
@Service
public class UIActionService {

    /**
     * Action ids under which the annotated methods below are registered.
     */
    private static final String DISCOVER_SCHEMA = "DISCOVER_SCHEMA";

    private static final String ACTION_SUGGESTION_DATABASE = "ACTION_SUGGESTION_DATABASE";

    private static final String ACTION_SUGGESTION_COLLECTIONS = "ACTION_SUGGESTION_COLLECTIONS";

    private static final String ACTION_SUGGESTION_PARTITION = "ACTION_SUGGESTION_PARTITION";

    @Service
    private MilvusService service;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    @Suggestions(ACTION_SUGGESTION_DATABASE)
    public SuggestionValues getDatabases(@Option final String endpoint, @Option final String token) {
        MilvusDatastore datastore = new MilvusDatastore();
        datastore.setEndpoint(endpoint);
        datastore.setToken(token);
        // Starts as null so the finally block can still run when createConnection throws.
        MilvusClientV2 client = null;
        try {
            client = service.createConnection(datastore);
            ListDatabasesResp listDatabasesResp = client
                    .listDatabases();
            return new SuggestionValues(true, listDatabasesResp.getDatabaseNames()
                    .stream()
                    .map(columnName -> new SuggestionValues.Item(columnName, columnName))
                    .collect(Collectors.toList()));
        } finally {
            service.closeConnection(client);
        }
    }
    @Suggestions(ACTION_SUGGESTION_COLLECTIONS)
    public SuggestionValues getCollections(@Option final MilvusDatastore datastore) {
        MilvusClientV2 client = null;
        try {
            client = service.createConnection(datastore);
            ListCollectionsResp listCollectionsResp = client
                    .listCollections();
            return new SuggestionValues(true, listCollectionsResp.getCollectionNames()
                    .stream()
                    .map(columnName -> new SuggestionValues.Item(columnName, columnName))
                    .collect(Collectors.toList()));
        } finally {
            service.closeConnection(client);
        }
    }

    @Suggestions(ACTION_SUGGESTION_PARTITION)
    public SuggestionValues getPartitions(@Option final MilvusDatastore datastore, @Option final String collectionName) {
        MilvusClientV2 client = null;
        try {
            client = service.createConnection(datastore);
            ListPartitionsReq listPartitionsReq = ListPartitionsReq.builder().collectionName(collectionName).build();
            List<String> res = client
                    .listPartitions(listPartitionsReq);
            return new SuggestionValues(true, res
                    .stream()
                    .map(columnName -> new SuggestionValues.Item(columnName, columnName))
                    .collect(Collectors.toList()));
        } finally {
            service.closeConnection(client);
        }
    }
    @DiscoverSchema(DISCOVER_SCHEMA)
    public Schema guessSchema(@Option("dataset") final MilvusDataset dataset) {
        MilvusClientV2 client = null;
        try {
            client = service.createConnection(dataset.getDatastore());
            List<CreateCollectionReq.FieldSchema> fieldSchemas = service.describeCollection(client, dataset.getCollectionName());

            return buildSchema(fieldSchemas);
        } finally {
            service.closeConnection(client);
        }
    }

    /**
     * Creates one entry per Milvus field, in order, setting only its name and type. Int8, Int16
     * and Int32 become INT, Int64 becomes LONG, and JSON becomes RECORD. Array and every vector
     * kind become ARRAY, and unlisted types fall back to STRING. A column that createSchema built
     * from id_Date therefore reads back as LONG, and one built from id_BigDecimal reads back as
     * STRING.
     */
    public Schema buildSchema(List<CreateCollectionReq.FieldSchema> fieldSchemaList) {
        Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        for (CreateCollectionReq.FieldSchema fieldSchema : fieldSchemaList) {
            Schema.Entry.Builder entryBuilder = recordBuilderFactory.newEntryBuilder();
            entryBuilder.withName(fieldSchema.getName());
            switch (fieldSchema.getDataType()) {
            case Int8:
            case Int16:
            case Int32:
                entryBuilder.withType(Schema.Type.INT);
                break;
            case Int64:
                entryBuilder.withType(Schema.Type.LONG);

                break;
            case VarChar:
            case String:
                entryBuilder.withType(Schema.Type.STRING);

                break;
            case Bool:
                entryBuilder.withType(Schema.Type.BOOLEAN);

                break;
            case Float:
                entryBuilder.withType(Schema.Type.FLOAT);

                break;
            case Double:
                entryBuilder.withType(Schema.Type.DOUBLE);
                break;
            case JSON:
                entryBuilder.withType(Schema.Type.RECORD);
                break;
            case FloatVector:
            case Array:
            case BinaryVector:
            case Float16Vector:
            case BFloat16Vector:
            case SparseFloatVector:
                entryBuilder.withType(Schema.Type.ARRAY);
                break;
            default:
                    entryBuilder.withType(Schema.Type.STRING);
                break;
            }

            builder.withEntry(entryBuilder.build());
        }
        return builder.build();
    }
}
