// Stand-in for the stream library's JsonToRecord: a JSON object as a record, the schema taken from the values
// (text STRING, integral numbers LONG and others DOUBLE, or every number DOUBLE when forceDouble is set;
// objects RECORD, arrays ARRAY typed by their first non-null item, null a nullable STRING).
package org.talend.components.common.stream.input.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class JsonToRecord {

    private final RecordBuilderFactory factory;

    private final boolean forceDouble;

    public JsonToRecord(final RecordBuilderFactory factory) {
        this(factory, false);
    }

    public JsonToRecord(final RecordBuilderFactory factory, final boolean forceDouble) {
        this.factory = factory;
        this.forceDouble = forceDouble;
    }

    public Record toRecord(final JsonObject object) {
        if (object == null) {
            return null;
        }
        final Record.Builder builder = factory.newRecordBuilder();
        for (final Map.Entry<String, JsonValue> field : object.entrySet()) {
            final JsonValue value = field.getValue();
            final Schema schema = schema(value);
            final Schema.Entry entry = factory.newEntryBuilder().withName(field.getKey()).withType(schema.getType())
                    .withNullable(true).withElementSchema(schema.getElementSchema()).build();
            builder.with(entry, value(value));
        }
        return builder.build();
    }

    /** The schema of a value: its type and, for records and arrays, the element schema. */
    private Schema schema(final JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            return factory.newSchemaBuilder(Schema.Type.RECORD)
                    .withElementSchema(toRecord(value.asJsonObject()).getSchema()).build();
        case ARRAY:
            final JsonValue first = value.asJsonArray().stream().filter(v -> v.getValueType() != JsonValue.ValueType.NULL)
                    .findFirst().orElse(JsonValue.NULL);
            final Schema item = schema(first);
            return factory.newSchemaBuilder(Schema.Type.ARRAY)
                    .withElementSchema(item.getType() == Schema.Type.RECORD ? item.getElementSchema() : item).build();
        case NUMBER:
            return factory.newSchemaBuilder(!forceDouble && ((JsonNumber) value).isIntegral() ? Schema.Type.LONG : Schema.Type.DOUBLE)
                    .build();
        case TRUE:
        case FALSE:
            return factory.newSchemaBuilder(Schema.Type.BOOLEAN).build();
        default:
            return factory.newSchemaBuilder(Schema.Type.STRING).build();
        }
    }

    private Object value(final JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            return toRecord(value.asJsonObject());
        case ARRAY:
            final List<Object> items = new ArrayList<>();
            for (final JsonValue item : (JsonArray) value) {
                items.add(value(item));
            }
            return items;
        case NUMBER:
            final JsonNumber number = (JsonNumber) value;
            return !forceDouble && number.isIntegral() ? (Object) number.longValue() : (Object) number.doubleValue();
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        case STRING:
            return ((JsonString) value).getString();
        default:
            return null;
        }
    }
}
