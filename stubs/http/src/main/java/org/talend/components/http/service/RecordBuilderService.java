// Stand-in for the maker's HTTP connector: turns the answer of a call into the records a component gives out,
// following the dataset's format, selector, returned content and key/value pairs.
package org.talend.components.http.service;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.common.httpclient.api.substitutor.Substitutor;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
public class RecordBuilderService implements Serializable {

    public static final String CONTEXT_SUBSTITUTOR_INPUT_OPENER = "{";

    public static final String CONTEXT_SUBSTITUTOR_INPUT_CLOSER = "}";

    public static final String CONTEXT_SUBSTITUTOR_INPUT_PREFIX_KEY = ".input";

    /** Prefix of the placeholders of key/value pairs that read the answer: {.response.items[0].id}. */
    public static final String CONTEXT_SUBSTITUTOR_RESPONSE_PREFIX_KEY = ".response";

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    public RecordBuilderFactory getRecordBuilderFactory() {
        return recordBuilderFactory;
    }

    /**
     * The records of an answer: with format RAW_TEXT one holding the body text; with JSON one per value the selector
     * picks (an object as it is, any other value in a "body" field), or one record of the key/value pairs. Unless only
     * the body is asked for, each record holds "status", "headers" and "body".
     */
    public Iterator<Record> buildFixedRecord(final HTTPClient.HTTPResponse<?> response, final RequestConfig config) {
        final Dataset dataset = config.getDataset();
        final boolean bodyOnly = dataset.getReturnedContent() == OutputContent.BODY_ONLY;
        final String text;
        try {
            text = response.getBodyAsString();
        } catch (final HTTPClientException e) {
            throw new ComponentException(e.getMessage(), e);
        }
        final List<JsonValue> parts;
        if (dataset.getFormat() == Format.RAW_TEXT) {
            parts = List.of(text == null ? JsonValue.NULL : JsonRecords.PROVIDER.createValue(text));
        } else if (text == null || text.isBlank()) {
            parts = bodyOnly ? List.of() : List.of(JsonValue.NULL);
        } else {
            final JsonValue json;
            try {
                json = JsonRecords.parse(text);
            } catch (final RuntimeException e) {
                throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, "The answer is no JSON: " + text, e);
            }
            // key/value pairs are read from each part the selector picks out
            final List<JsonValue> selected = JsonRecords.select(json, dataset.getSelector());
            parts = dataset.isOutputKeyValuePairs() && dataset.getKeyValuePairs() != null && !dataset.getKeyValuePairs().isEmpty()
                    ? selected.stream().map(p -> (JsonValue) keyValuePairs(p, dataset.getKeyValuePairs())).collect(Collectors.toList())
                    : selected;
        }
        return parts.stream().map(part -> {
            if (bodyOnly) {
                return part instanceof JsonObject ? part : JsonRecords.PROVIDER.createObjectBuilder().add("body", part).build();
            }
            final JsonObjectBuilder headers = JsonRecords.PROVIDER.createObjectBuilder();
            response.getHeaders().forEach(headers::add);
            return JsonRecords.PROVIDER.createObjectBuilder().add("status", response.getStatus().getCode()).add("headers", headers)
                    .add("body", part).build();
        }).map(json -> JsonRecords.toRecord(recordBuilderFactory, (JsonObject) json)).iterator();
    }

    private static JsonObject keyValuePairs(final JsonValue answer, final List<Param> pairs) {
        final Substitutor substitutor = new Substitutor(new Substitutor.PlaceholderConfiguration(CONTEXT_SUBSTITUTOR_INPUT_OPENER,
                CONTEXT_SUBSTITUTOR_INPUT_CLOSER, CONTEXT_SUBSTITUTOR_RESPONSE_PREFIX_KEY),
                key -> JsonRecords.select(answer, key).stream().findFirst().map(JsonRecords::text).orElse(null));
        final JsonObjectBuilder builder = JsonRecords.PROVIDER.createObjectBuilder();
        pairs.forEach(pair -> {
            final String value = substitutor.replace(pair.getValue());
            builder.add(pair.getKey(), value == null ? JsonValue.NULL : JsonRecords.PROVIDER.createValue(value));
        });
        return builder.build();
    }
}
