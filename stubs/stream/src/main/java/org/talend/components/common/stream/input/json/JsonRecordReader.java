// Stand-in for the stream library's JSON reader: the value at the configured pointer ("/" or "" = the document)
// gives one record per array item, or one record for an object.
package org.talend.components.common.stream.input.json;

import java.io.InputStream;
import java.util.Iterator;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.format.json.JsonConfiguration;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class JsonRecordReader implements RecordReader {

    private final JsonConfiguration configuration;

    private final JsonToRecord toRecord;

    public JsonRecordReader(final RecordBuilderFactory factory, final JsonConfiguration configuration) {
        this.configuration = configuration;
        this.toRecord = new JsonToRecord(factory, configuration.isForceDouble());
    }

    @Override
    public Iterator<Record> read(final InputStream in) {
        final JsonStructure document;
        try (JsonReader reader = Json.createReader(in)) {
            document = reader.read();
        }
        final String pointer = configuration.getJsonPointer();
        final JsonValue value = pointer == null || pointer.isEmpty() || "/".equals(pointer) ? document
                : Json.createPointer(pointer).getValue(document);
        final Iterator<JsonValue> items = value.getValueType() == JsonValue.ValueType.ARRAY ? value.asJsonArray().iterator()
                : java.util.List.of(value).iterator();
        return new Iterator<>() {

            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Record next() {
                final JsonValue item = items.next();
                if (item.getValueType() != JsonValue.ValueType.OBJECT) {
                    throw new IllegalArgumentException("A JSON record must be an object, not " + item.getValueType());
                }
                return toRecord.toRecord(item.asJsonObject());
            }
        };
    }
}
