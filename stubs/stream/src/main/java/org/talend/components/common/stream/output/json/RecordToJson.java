// Stand-in for the stream library's RecordToJson: a record as a JSON object (dates as ISO-8601 text, bytes as
// Base64, decimals as exact numbers, nested records and arrays kept).
package org.talend.components.common.stream.output.json;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public class RecordToJson {

    public JsonObject fromRecord(final Record record) {
        if (record == null) {
            return null;
        }
        final JsonObjectBuilder json = Json.createObjectBuilder();
        for (final Schema.Entry entry : record.getSchema().getEntries()) {
            final Object value = entry.getType() == Schema.Type.ARRAY ? record.getArray(Object.class, entry.getName())
                    : record.get(type(entry.getType()), entry.getName());
            json.add(entry.getName(), toJson(entry.getType(), entry.getElementSchema(), value));
        }
        return json.build();
    }

    private JsonValue toJson(final Schema.Type type, final Schema elementSchema, final Object value) {
        if (value == null) {
            return JsonValue.NULL;
        }
        switch (type) {
        case RECORD:
            return fromRecord((Record) value);
        case ARRAY:
            final JsonArrayBuilder array = Json.createArrayBuilder();
            final Schema.Type itemType = elementSchema == null ? Schema.Type.STRING : elementSchema.getType();
            for (final Object item : (Collection<?>) value) {
                array.add(toJson(itemType, elementSchema == null ? null : elementSchema.getElementSchema(), item));
            }
            return array.build();
        case BOOLEAN:
            return Boolean.TRUE.equals(value) ? JsonValue.TRUE : JsonValue.FALSE;
        case INT:
        case LONG:
            return Json.createValue(((Number) value).longValue());
        case FLOAT:
        case DOUBLE:
            return Json.createValue(((Number) value).doubleValue());
        case DECIMAL:
            return Json.createValue(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
        case DATETIME:
            return Json.createValue(value instanceof ZonedDateTime ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((ZonedDateTime) value)
                    : value.toString());
        case BYTES:
            return Json.createValue(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString());
        default:
            return Json.createValue(value.toString());
        }
    }

    private static Class<?> type(final Schema.Type type) {
        switch (type) {
        case RECORD:
            return Record.class;
        case DATETIME:
            return ZonedDateTime.class;
        case DECIMAL:
            return BigDecimal.class;
        case BYTES:
            return byte[].class;
        default:
            return Object.class;
        }
    }
}
