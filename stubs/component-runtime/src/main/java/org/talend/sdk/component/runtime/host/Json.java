// Part of the host stand-in: turns JSON objects into records and records (or any emitted value) into JSON.
package org.talend.sdk.component.runtime.host;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;
import javax.json.bind.JsonbException;
import javax.json.spi.JsonProvider;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

final class Json {

    static final JsonProvider PROVIDER = JsonProvider.provider();

    static final Jsonb JSONB = JsonbBuilder.create();

    private Json() {
    }

    /** A record of the object's fields: strings, booleans, INT or LONG for whole numbers, DOUBLE, nested records and arrays. */
    static Record toRecord(final RecordBuilderFactory factory, final JsonObject object) {
        final Record.Builder builder = factory.newRecordBuilder();
        object.forEach((name, value) -> {
            final Schema.Entry.Builder entry = factory.newEntryBuilder().withName(name).withNullable(true);
            switch (value.getValueType()) {
            case NULL:
                builder.with(entry.withType(Schema.Type.STRING).build(), null);
                break;
            case ARRAY:
                final List<Object> items = ((JsonArray) value).stream().map(v -> toJava(factory, v)).collect(Collectors.toList());
                final Schema element = items.isEmpty() || items.get(0) == null ? factory.newSchemaBuilder(Schema.Type.STRING).build()
                        : schemaOf(factory, items.get(0));
                builder.with(entry.withType(Schema.Type.ARRAY).withElementSchema(element).build(), items);
                break;
            default:
                final Object java = toJava(factory, value);
                builder.with(entry.withType(typeOf(java)).withElementSchema(java instanceof Record ? ((Record) java).getSchema() : null)
                        .build(), java);
            }
        });
        return builder.build();
    }

    private static Object toJava(final RecordBuilderFactory factory, final JsonValue value) {
        switch (value.getValueType()) {
        case STRING:
            return ((JsonString) value).getString();
        case TRUE:
            return true;
        case FALSE:
            return false;
        case NUMBER:
            final JsonNumber n = (JsonNumber) value;
            if (!n.isIntegral()) {
                return n.doubleValue();
            }
            final long l = n.longValue();
            return l == (int) l ? (Object) (int) l : (Object) l;
        case OBJECT:
            return toRecord(factory, (JsonObject) value);
        case ARRAY:
            return ((JsonArray) value).stream().map(v -> toJava(factory, v)).collect(Collectors.toList());
        default:
            return null;
        }
    }

    private static Schema.Type typeOf(final Object java) {
        if (java instanceof String) {
            return Schema.Type.STRING;
        }
        if (java instanceof Boolean) {
            return Schema.Type.BOOLEAN;
        }
        if (java instanceof Integer) {
            return Schema.Type.INT;
        }
        if (java instanceof Long) {
            return Schema.Type.LONG;
        }
        if (java instanceof Double) {
            return Schema.Type.DOUBLE;
        }
        if (java instanceof Record) {
            return Schema.Type.RECORD;
        }
        return Schema.Type.ARRAY;
    }

    private static Schema schemaOf(final RecordBuilderFactory factory, final Object java) {
        return java instanceof Record ? ((Record) java).getSchema() : factory.newSchemaBuilder(typeOf(java)).build();
    }

    /** The JSON form of a record, a JSON value, a string, or any other object (through JSON-B, else its text). */
    static JsonValue toJson(final Object value) {
        if (value == null) {
            return JsonValue.NULL;
        }
        if (value instanceof JsonValue) {
            return (JsonValue) value;
        }
        if (value instanceof Record) {
            final Record record = (Record) value;
            final JsonObjectBuilder builder = PROVIDER.createObjectBuilder();
            record.getSchema().getAllEntries().forEach(e -> builder.add(e.getName(), toJson(record.get(Object.class, e.getName()))));
            return builder.build();
        }
        if (value instanceof String) {
            return PROVIDER.createValue((String) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? JsonValue.TRUE : JsonValue.FALSE;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return PROVIDER.createValue(((Number) value).longValue());
        }
        if (value instanceof BigDecimal) {
            return PROVIDER.createValue((BigDecimal) value);
        }
        if (value instanceof Number) {
            return PROVIDER.createValue(((Number) value).doubleValue());
        }
        if (value instanceof ZonedDateTime || value instanceof Enum) {
            return PROVIDER.createValue(value.toString());
        }
        if (value instanceof byte[]) {
            return PROVIDER.createValue(Base64.getEncoder().encodeToString((byte[]) value));
        }
        if (value instanceof Collection) {
            final JsonArrayBuilder builder = PROVIDER.createArrayBuilder();
            ((Collection<?>) value).forEach(v -> builder.add(toJson(v)));
            return builder.build();
        }
        if (value instanceof Map) {
            final JsonObjectBuilder builder = PROVIDER.createObjectBuilder();
            ((Map<?, ?>) value).forEach((k, v) -> builder.add(String.valueOf(k), toJson(v)));
            return builder.build();
        }
        if (value instanceof Schema) {
            return toJson(schemaToMap((Schema) value));
        }
        try {
            return PROVIDER.createReader(new java.io.StringReader(JSONB.toJson(value))).readValue();
        } catch (final JsonbException e) {
            return PROVIDER.createValue(value.toString());
        }
    }

    private static Map<String, Object> schemaToMap(final Schema schema) {
        final Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("type", schema.getType());
        if (schema.getElementSchema() != null) {
            map.put("elementSchema", schemaToMap(schema.getElementSchema()));
        }
        if (schema.getType() == Schema.Type.RECORD) {
            map.put("entries", schema.getAllEntries().map(e -> {
                final Map<String, Object> entry = new java.util.LinkedHashMap<>();
                entry.put("name", e.getName());
                entry.put("type", e.getType());
                entry.put("nullable", e.isNullable());
                if (e.getElementSchema() != null) {
                    entry.put("elementSchema", schemaToMap(e.getElementSchema()));
                }
                if (!e.getProps().isEmpty()) {
                    entry.put("props", e.getProps());
                }
                return entry;
            }).collect(Collectors.toList()));
        }
        if (!schema.getProps().isEmpty()) {
            map.put("props", schema.getProps());
        }
        return map;
    }
}
