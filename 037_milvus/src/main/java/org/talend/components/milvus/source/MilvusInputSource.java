/*
 * Reads entities from one Milvus collection and emits them one at a time as records. All the work
 * happens up front in init: it opens or reuses a client, loads the collection if asked, describes
 * the collection's fields, runs either a query or a vector search built from the configuration,
 * and turns each returned entity into a record held in memory. next then walks that buffered list
 * and returns null once it is exhausted. release clears the buffer and closes the client only if
 * this source opened it. The field schemas fetched in init are shared state that parseResult and
 * buildArraySchema use to type vector and array values.
 */
package org.talend.components.milvus.source;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import io.milvus.common.utils.Float16Utils;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.DataType;
import io.milvus.v2.service.collection.request.CreateCollectionReq.FieldSchema;
import io.milvus.v2.service.collection.request.LoadCollectionReq;
import io.milvus.v2.service.vector.request.QueryReq;
import io.milvus.v2.service.vector.request.SearchReq;
import io.milvus.v2.service.vector.request.data.BaseVector;
import io.milvus.v2.service.vector.request.data.BinaryVec;
import io.milvus.v2.service.vector.request.data.FloatVec;
import io.milvus.v2.service.vector.response.QueryResp;
import io.milvus.v2.service.vector.response.SearchResp;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.milvus.common.InputOperation;
import org.talend.components.milvus.common.SchemaInfo;
import org.talend.components.milvus.service.I18nMessage;
import org.talend.components.milvus.service.MilvusService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Documentation("Milvus Input Source.")
@Emitter(name = "Input")
@Version()
@Icon(value = Icon.IconType.CUSTOM, custom = "MilvusInput")
public class MilvusInputSource implements Serializable {

    private final MilvusInputMapperConfiguration configuration;

    private final transient MilvusService service;

    private final RecordBuilderFactory builderFactory;

    private final transient I18nMessage i18n;

    /**
     * Collection field schemas keyed by field name, filled in init. parseResult and
     * buildArraySchema look up vector and array types here, so it must be built before any result
     * is parsed.
     */
    private transient HashMap<String, FieldSchema> fieldSchemaMap;

    /**
     * Every record of the result, built in full during init before the first next call.
     */
    private transient List<Record> records = new ArrayList<>();

    private transient Iterator<Record> iterator;

    /**
     * Set by the framework when a shared connection is available; when it is still null at init, a
     * new one is opened.
     */
    @Connection
    private transient MilvusClientV2 client;

    /**
     * True when the client was injected, so release leaves it open for its owner.
     */
    private transient boolean reuseConnection;

    public MilvusInputSource(@Option("configuration") final MilvusInputMapperConfiguration configuration,
            final MilvusService service, final RecordBuilderFactory builderFactory, I18nMessage i18n) {
        this.configuration = configuration;
        this.service = service;
        this.builderFactory = builderFactory;
        this.i18n = i18n;
        log.info("MilvusInputSource initialized with configuration: {}", configuration);
    }

    @PostConstruct
    public void init() {
        log.info("Initializing MilvusInputSource...");
        // An injected client is kept and marked as reused; otherwise this source opens one from
        // the datastore and owns it.
        if (client == null) {
            client = service.createConnection(configuration.getDataset().getDatastore());
        } else {
            reuseConnection = true;
        }

        // Loading runs before the describe and the query or search, so the collection is loaded
        // when they run.
        if (configuration.isLoadCollection()) {
            loadCollection();
        }

        List<FieldSchema> fieldSchemas =
                service.describeCollection(client, configuration.getDataset().getCollectionName());
        fieldSchemaMap = new HashMap<>();
        for (FieldSchema fieldSchema : fieldSchemas) {
            fieldSchemaMap.put(fieldSchema.getName(), fieldSchema);
        }
        // QUERY reads by filter; any other operation runs a search. Search results come as one
        // list per query vector, and all lists are flattened into the same record buffer in order.
        if (InputOperation.QUERY == configuration.getInputOperation()) {
            QueryReq queryReq = buildQueryReq();
            QueryResp query = client.query(queryReq);
            List<QueryResp.QueryResult> queryResults = query.getQueryResults();
            for (QueryResp.QueryResult queryResult : queryResults) {
                Map<String, Object> entity = queryResult.getEntity();
                parseResult(entity);
            }
        } else {
            SearchResp search = client.search(buildSearchReq());
            for (List<SearchResp.SearchResult> searchResult : search.getSearchResults()) {
                for (SearchResp.SearchResult result : searchResult) {
                    Map<String, Object> entity = result.getEntity();
                    parseResult(entity);
                }
            }
        }
        // The iterator is taken only after every result has been added, since adding to the list
        // afterwards would invalidate it.
        iterator = records.iterator();
    }

    /**
     * Turns one entity map into a record and appends it to the buffer. Each key is renamed to the
     * label of the schema column whose original column name matches it, or kept as is when none
     * does. For example, with original column name vec labelled embedding, key vec becomes field
     * embedding. The value's Java type picks the builder call, and unlisted types fall back to
     * their string form.
     */
    private void parseResult(Map<String, Object> result) {
        log.trace("Parsing result: {}", result);
        Record.Builder builder = builderFactory.newRecordBuilder();
        List<SchemaInfo> schema = configuration.getDataset().getSchema();
        HashMap<String, String> dbNamemap = new HashMap<>();
        for (SchemaInfo schemaInfo : schema) {
            if (schemaInfo.getOriginalDbColumnName() != null) {
                dbNamemap.put(schemaInfo.getOriginalDbColumnName(), schemaInfo.getLabel());
            }
        }
        for (Map.Entry<String, Object> stringObjectEntry : result.entrySet()) {
            String key = stringObjectEntry.getKey();
            String label = dbNamemap.get(key) == null ? key : dbNamemap.get(key);
            Object value = stringObjectEntry.getValue();
            if (value instanceof Integer) {
                builder.withInt(label, (Integer) value);
            } else if (value instanceof Long) {
                builder.withLong(label, (Long) value);
            } else if (value instanceof String) {
                builder.withString(label, String.valueOf(value));
            } else if (value instanceof Boolean) {
                builder.withBoolean(label, (Boolean) value);
            } else if (value instanceof Float) {
                builder.withFloat(label, (Float) value);
            } else if (value instanceof Double) {
                builder.withDouble(label, (Double) value);
            } else if (value instanceof ByteBuffer) {
                Schema.Entry entry = buildArraySchema(key, label);
                ByteBuffer binaryVector = (ByteBuffer) value;
                // Looked up by the original key, not the label, because the map holds the
                // collection's own field names.
                DataType vectorType = fieldSchemaMap.get(key).getDataType();
                if (vectorType == DataType.Float16Vector) {
                    builder.withArray(entry, Float16Utils.fp16BufferToVector(binaryVector));
                    // continue skips the raw-byte copy below once the vector has been decoded.
                    continue;
                } else if (vectorType == DataType.BFloat16Vector) {
                    builder.withArray(entry, Float16Utils.bf16BufferToVector(binaryVector));
                    continue;
                }
                // Copies the buffer's backing array byte by byte into a list for the array entry.
                byte[] array = binaryVector.array();
                ArrayList<Byte> byteList = new ArrayList<>();
                for (byte b : array) {
                    byteList.add(b);
                }
                builder.withArray(entry, byteList);
            } else if (value instanceof List) {
                builder.withArray(buildArraySchema(key, label), (List) value);
            } else if (value instanceof JsonPrimitive) {
                JsonPrimitive json = (JsonPrimitive) stringObjectEntry.getValue();
                builder.withString(label, json.getAsString());
            } else {
                builder.withString(label, String.valueOf(value));
            }
        }
        Record item = builder.build();
        log.trace("Record received {}", item);
        records.add(item);
    }

    /**
     * Builds an array entry named by the label, choosing the element type from the field's
     * declared type. Float, float16 and bfloat16 vectors give float elements, and binary vectors
     * give bytes. Milvus Array fields use their mapped element type, and anything else defaults to
     * float.
     */
    private Schema.Entry buildArraySchema(String originalDbName, String label) {
        Schema elementSchema;
        switch (fieldSchemaMap.get(originalDbName).getDataType()) {
            case Float16Vector:
            case BFloat16Vector:
            case FloatVector:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.FLOAT).build();
                break;
            case Array:
                DataType elementType = fieldSchemaMap.get(originalDbName).getElementType();
                elementSchema = milvusDataType2Schema(elementType);
                break;
            case BinaryVector:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.BYTES).build();
                break;
            default:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.FLOAT).build();
                break;
        }
        log.debug("Element Schema type: " + elementSchema.getType());
        return builderFactory.newEntryBuilder().withType(Schema.Type.ARRAY).withName(label)
                .withElementSchema(elementSchema).build();
    }

    /**
     * Maps a Milvus array element type to a record schema: Int8, Int16 and Int32 become INT, Int64
     * becomes LONG, VarChar and String become STRING, and JSON becomes RECORD. Unlisted types
     * become STRING.
     */
    private Schema milvusDataType2Schema(DataType elementType) {
        Schema elementSchema;
        switch (elementType) {
            case Int8:
            case Int16:
            case Int32:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.INT).build();
                break;
            case Int64:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.LONG).build();
                break;
            case VarChar:
            case String:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.STRING).build();
                break;
            case Bool:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.BOOLEAN).build();
                break;
            case Float:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.FLOAT).build();
                break;
            case Double:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.DOUBLE).build();
                break;
            case JSON:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.RECORD).build();
                break;
            default:
                elementSchema = builderFactory.newSchemaBuilder(Schema.Type.STRING).build();
                break;
        }
        return elementSchema;
    }

    /**
     * Adds each optional part only when it is set: the filter when non-empty, offset and limit
     * when above zero, and partitions split from the partition name on commas. For example,
     * "p1,p2" gives [p1, p2], with no trimming.
     */
    private QueryReq buildQueryReq() {
        QueryReq.QueryReqBuilder<?, ?> builder = QueryReq.builder();
        builder.collectionName(configuration.getDataset().getCollectionName());
        if (!StringUtils.isEmpty(configuration.getFilter())) {
            builder.filter(configuration.getFilter());
        }
        if (configuration.getOffset() > 0) {
            builder.offset(configuration.getOffset());
        }
        if (configuration.getLimit() > 0) {
            builder.limit(configuration.getLimit());
        }
        if (!StringUtils.isEmpty(configuration.getDataset().getPartitionName())) {
            builder.partitionNames(
                    Arrays.stream(configuration.getDataset().getPartitionName().split(",")).collect(Collectors.toList()));
        }

        List<SchemaInfo> schema = configuration.getDataset().getSchema();
        if (!schema.isEmpty()) {
            // Output fields are the collection's column names; parseResult maps them back to the labels.
            List<String> collect = schema.stream().map(this::dbName).collect(Collectors.toList());
            builder.outputFields(collect);
        }
        // A column whose Talend type is id_Dynamic replaces the listed output fields with *, which
        // requests all fields.
        for (SchemaInfo schemaInfo : schema) {
            if ("id_Dynamic".equals(schemaInfo.getTalendType())) {
                builder.outputFields(Collections.singletonList("*"));
            }
        }
        return builder.build();
    }

    /**
     * Mirrors buildQueryReq, with two differences: the limit becomes topK, the number of hits per
     * query vector, and the query vectors come from the data option when it is non-empty.
     */
    private SearchReq buildSearchReq() {
        SearchReq.SearchReqBuilder<?, ?> builder = SearchReq.builder();
        builder.collectionName(configuration.getDataset().getCollectionName());
        if (!StringUtils.isEmpty(configuration.getFilter())) {
            builder.filter(configuration.getFilter());
        }

        if (configuration.getOffset() > 0) {
            builder.offset(configuration.getOffset());
        }

        if (configuration.getLimit() > 0) {
            builder.topK(configuration.getLimit());
        }
        if (!StringUtils.isEmpty(configuration.getDataset().getPartitionName())) {
            builder.partitionNames(
                    Arrays.stream(configuration.getDataset().getPartitionName().split(",")).collect(Collectors.toList()));
        }

        if (!StringUtils.isEmpty(configuration.getData())) {
            convertData(builder);
        }

        List<SchemaInfo> schema = configuration.getDataset().getSchema();
        if (!schema.isEmpty()) {
            List<String> collect = schema.stream().map(this::dbName).collect(Collectors.toList());
            builder.outputFields(collect);
        }
        for (SchemaInfo schemaInfo : schema) {
            if ("id_Dynamic".equals(schemaInfo.getTalendType())) {
                builder.outputFields(Collections.singletonList("*"));
            }
        }
        return builder.build();
    }

    /**
     * Prefers the original column name and falls back to the label, so requested fields use the
     * names that parseResult maps back to labels.
     */
    private String dbName(final SchemaInfo schemaInfo) {
        return schemaInfo.getOriginalDbColumnName() != null ? schemaInfo.getOriginalDbColumnName() : schemaInfo.getLabel();
    }

    /**
     * Parses the data option as a JSON array. If its first element is itself an array, every
     * element must be an array, and each becomes one query vector; for example,
     * [[0.1,0.2],[0.3,0.4]] gives two float vectors. A flat array such as [0.1,0.2] gives a single
     * vector, and a null first element is rejected. Malformed JSON is reported with the offending
     * text.
     */
    private void convertData(SearchReq.SearchReqBuilder<?, ?> builder) {
        String vectors = configuration.getData();
        Gson gson = new Gson();
        JsonArray jsonArray;
        try {
            jsonArray = gson.fromJson(vectors, JsonArray.class);
            log.debug("Query vector: {}", jsonArray.toString());
        } catch (JsonSyntaxException e) {
            throw new ComponentException(i18n.dataSyntaxError(vectors), e);
        }
        JsonElement jsonElement = jsonArray.get(0);
        if (jsonElement.isJsonArray()) {
            ArrayList<BaseVector> data = new ArrayList<>();
            for (JsonElement element : jsonArray) {
                JsonArray asJsonArray = element.getAsJsonArray();
                data.add(convertJsonArray2Vector(asJsonArray));
            }
            builder.data(data);
        } else if (jsonElement.isJsonNull()) {
            throw new ComponentException(i18n.vectorsContainsNullError());
        } else {
            builder.data(Collections.singletonList(convertJsonArray2Vector(jsonArray.getAsJsonArray())));
        }
    }

    /**
     * For example, [1,2,3] has no dot or exponent, so it becomes a BinaryVec holding bytes 1, 2
     * and 3, while [1,2.5] becomes a FloatVec of 1.0 and 2.5. An UnsupportedOperationException
     * from Gson while reading elements is rethrown as a data syntax error naming the array.
     */
    private BaseVector convertJsonArray2Vector(JsonArray jsonArray) {
        try {
            // Any element with a decimal point or an exponent gives a FloatVec; when every element
            // is a whole number, every value is taken as a byte.
            boolean isFloat = false;
            for (JsonElement element : jsonArray) {
                if (StringUtils.containsAny(element.getAsString(), ".eE")) {
                    isFloat = true;
                    break;
                }
            }
            if (isFloat) {
                float[] floats = new float[jsonArray.size()];
                Iterator<JsonElement> floatIterator = jsonArray.iterator();
                for (int i = 0; i < jsonArray.size(); i++) {
                    floats[i] = floatIterator.next().getAsFloat();
                }
                return new FloatVec(floats);
            } else {
                byte[] bytes = new byte[jsonArray.size()];
                Iterator<JsonElement> intIterator = jsonArray.iterator();
                for (int i = 0; i < jsonArray.size(); i++) {
                    bytes[i] = intIterator.next().getAsByte();
                }
                return new BinaryVec(bytes);
            }
        } catch (UnsupportedOperationException e) {
            throw new ComponentException(i18n.dataSyntaxError(jsonArray.toString()), e);
        }
    }

    /**
     * Returns buffered records in result order; null tells the framework the input is finished.
     */
    @Producer
    public Record next() {
        if (iterator.hasNext()) {
            Record item = iterator.next();
            log.trace("Record fetched: {}", item);
            return item;
        }
        log.info("No more records to fetch.");
        return null;
    }

    /**
     * Clears the buffer and closes the client only when this source opened it.
     */
    @PreDestroy
    public void release() {
        log.info("Releasing resources...");
        records.clear();

        if (!reuseConnection) {
            service.closeConnection(client);
        }
    }

    /**
     * Asks the server to load the configured collection; init calls it before any describe, query
     * or search.
     */
    void loadCollection() {
        LoadCollectionReq loadParam = LoadCollectionReq.builder()
                .collectionName(configuration.getDataset().getCollectionName()).build();
        client.loadCollection(loadParam);
    }
}
