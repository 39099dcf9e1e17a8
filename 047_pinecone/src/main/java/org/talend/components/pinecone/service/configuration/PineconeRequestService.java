/*
 * Builds the JSON request bodies sent to Pinecone from Talend records and dataset settings. Each
 * builder fills an insertion-ordered map, adds the namespace and filter entries only when they are
 * set, and serializes the map with one shared static Jackson mapper. The mapper writes java.time
 * values as ISO text and writes nested records through RecordStdSerializer, so metadata holding
 * sub-records becomes plain JSON objects. The record fields "id" and "vector" are read as the
 * vector key and values, and every other field becomes metadata. Serialization and filter parse
 * failures are raised as user-origin ComponentExceptions with localized messages.
 */
package org.talend.components.pinecone.service.configuration;

import static org.talend.sdk.component.api.exception.ComponentException.ErrorOrigin.USER;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.components.pinecone.dataset.PineconeDataset.QueryConfig;
import org.talend.components.pinecone.service.PineconeI18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
@Slf4j
public class PineconeRequestService extends BaseService {

    /**
     * Configured once in the static block below, then shared by every request builder in this
     * service.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Service
    private PineconeI18n pineI18n;

    @Service
    private PineconeInputValidationService validationService;

    static {
        // With timestamps disabled and JavaTimeModule registered, java.time values are written as
        // ISO-8601 strings instead of numbers or arrays.
        MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        MAPPER.registerModule(new JavaTimeModule());

        // serializes nested records as plain JSON objects
        SimpleModule module = new SimpleModule();
        module.addSerializer(new RecordStdSerializer());
        MAPPER.registerModule(module);
    }

    /**
     * Only QUERY, UPDATE and DELETE get a per-record body here, and any other operation yields
     * null, so callers must not send that result as is.
     */
    public String recordToPineconeObject(final Record input, final PineconeDataset pineDataset) {
        switch (pineDataset.getOperation()) {
        case QUERY: return recordToQueryObject(input, pineDataset);
        case UPDATE:
            return recordToUpdateObject(input, pineDataset);
        case DELETE:
            return recordToDeleteObject(input, pineDataset);
        default:
            return null;
        }
    }

    /**
     * The body holds only the optional filter, so with no filter configured it serializes to {}.
     */
    public String recordToGetIndexStatsObject(final PineconeDataset pineDataset) {
        final Map<String, Object> map = new LinkedHashMap<>();
        addFilter(pineDataset.getFilter(), map);
        return mapToJsonValue(map);
    }

    /**
     * Puts every record into one body of the form {"vectors":[...],"namespace":...}. Each record
     * is read for a string "id" and a double array "vector", and an empty list produces
     * {"vectors":[]}.
     */
    public String recordsToUpsertObject(final List<Record> records, final PineconeDataset pineDataset) {
        List<Map<String, Object>> vectors = new ArrayList<>(records.size());

        for (Record input : records) {
            final Map<String, Object> vectorMap = new LinkedHashMap<>();
            vectorMap.put("id", input.getString("id"));
            vectorMap.put("values", input.getArray(Double.class, "vector"));

            // For example, a record with id "a", vector [0.1, 0.2] and genre "drama" becomes
            // {"id":"a","values":[0.1,0.2],"metadata":{"genre":"drama"}}, and the metadata key is
            // left out when there are no other fields.
            final Map<String, Object> metadata = assembleMetadata(input);
            if (!metadata.isEmpty()) {
                vectorMap.put("metadata", metadata);
            }

            vectors.add(vectorMap);
        }

        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("vectors", vectors);
        addNamespace(pineDataset, map);
        return mapToJsonValue(map);
    }

    private String mapToJsonValue(final Map<String, Object> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // Reported with USER origin, so the failure is attributed to the input data rather
            // than to the component.
            throw new ComponentException(USER, pineI18n.errorCantBuildRequestBody(), e);
        }
    }

    /**
     * topK is always sent, while includeMetadata and includeValues are added only when true, so
     * false settings never appear in the body.
     */
    private String recordToQueryObject(final Record input, final PineconeDataset pineDataset) {
        final QueryConfig queryConfig = pineDataset.getQueryConfig();

        final Map<String, Object> map = new LinkedHashMap<>();
        final Collection<Double> vectorValue = input.getArray(Double.class, "vector");
        // A non-null vector wins, so a record carrying both fields queries by vector only, and a
        // null vector switches the query to lookup by id.
        if (vectorValue != null) {
            map.put("vector", vectorValue);
        } else {
            map.put("id", input.getString("id"));
        }
        map.put("topK", queryConfig.getTopK());
        if (queryConfig.isIncludeMetadata()) {
            map.put("includeMetadata", true);
        }
        if (queryConfig.isIncludeValues()) {
            map.put("includeValues", true);
        }
        addNamespace(pineDataset, map);
        addFilter(pineDataset.getFilter(), map);
        return mapToJsonValue(map);
    }

    /**
     * The id is always sent, values only when the vector is non-null, and the remaining fields go
     * under setMetadata, which is omitted when empty.
     */
    private String recordToUpdateObject(final Record input, final PineconeDataset pineDataset) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", input.getString("id"));

        Optional.ofNullable(input.getArray(Double.class,"vector"))
                .ifPresent(it -> map.put("values", it));

        final Map<String, Object> metadata = assembleMetadata(input);
        if (!metadata.isEmpty()) {
            map.put("setMetadata", metadata);
        }
        addNamespace(pineDataset, map);
        return mapToJsonValue(map);
    }

    private String recordToDeleteObject(final Record input, final PineconeDataset pineDataset) {
        final Map<String, Object> map = new LinkedHashMap<>();

        // Ids, namespace, filter and deleteAll are each added on their own, so one body can carry
        // any mix of them.
        addDeleteIds(input, map);
        addNamespace(pineDataset, map);
        addFilter(pineDataset.getFilter(), map);
        if (pineDataset.getDeleteConfig().isDeleteAll()) {
            map.put("deleteAll", true);
        }
        return mapToJsonValue(map);
    }

    /**
     * A scalar STRING, INT or LONG id becomes a one-element list, and an array of those element
     * types becomes a list; all values are converted with String.valueOf, so LONG 42 yields
     * ["42"]. A null record, a missing id or any other type adds no "ids" key.
     */
    private static void addDeleteIds(final Record input, final Map<String, Object> map) {
        if (input == null) {
            return;
        }
        final Schema.Entry id = input.getSchema().getEntry("id");
        if (id == null) {
            return;
        }
        final Schema.Type type = id.getType();
        final Schema elementSchema = id.getElementSchema();
        if (type == Schema.Type.ARRAY) {
            Schema.Type elementType = elementSchema.getType();
            if (elementType == Schema.Type.STRING || elementType == Schema.Type.INT || elementType == Schema.Type.LONG) {
                List<String> ids = input.getArray(Object.class, "id")
                        .stream().map(String::valueOf).collect(Collectors.toList());
                map.put("ids", ids);
            }
        } else if (type == Schema.Type.STRING || type == Schema.Type.INT || type == Schema.Type.LONG) {
            List<String> ids = Collections.singletonList(String.valueOf(input.get(Object.class, "id")));
            map.put("ids", ids);
        }
    }

    /**
     * Uses a HashMap, so metadata keys are not serialized in schema order. Values are read as
     * Object and may be null; nested records are written through RecordStdSerializer.
     */
    private static Map<String, Object> assembleMetadata(final Record input) {
        final Map<String, Object> result = new HashMap<>();
        final List<String> availableMetadata = input.getSchema().getAllEntries()
                .map(Schema.Entry::getName)
                .filter(name -> !"id".equals(name) && !"vector".equals(name))
                .collect(Collectors.toList());

        availableMetadata.forEach(e -> result.put(e, input.get(Object.class,e)));
        return result;
    }

    /**
     * StringUtils.isEmpty treats both null and "" as no namespace.
     */
    private static void addNamespace(final PineconeDataset pineDataset, final Map<String, Object> map) {
        if (!StringUtils.isEmpty(pineDataset.getNamespace())) {
            map.put("namespace", pineDataset.getNamespace());
        }
    }

    /**
     * Parses the JSON filter expression and adds it to the request payload.
     *
     * @param value - Json filter expression
     * @param map - request payload
     */
    private void addFilter(final String value, final Map<String, Object> map) {
        if (!StringUtils.isEmpty(value)) {
            try {
                // Parsing into a JsonNode embeds the filter as a JSON object rather than a quoted
                // string; the text is trimmed first. Invalid JSON raises a USER error that
                // includes the raw filter text.
                final JsonNode node = MAPPER.readTree(value.trim());
                map.put("filter", node);
            } catch (JsonProcessingException e) {
                throw new ComponentException(USER, pineI18n.errorFilterCantBeParsed(value), e);
            }
        }
    }

}
