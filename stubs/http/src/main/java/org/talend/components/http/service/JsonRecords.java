// Part of the HTTP connector stand-in: JSON answers turned into records and back, and the selector paths
// (".a.b", ".items[0]", ".matches[*]", or a JSON pointer "/a/b") that pick parts of a JSON document.
package org.talend.components.http.service;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public final class JsonRecords {

    public static final JsonProvider PROVIDER = JsonProvider.provider();

    private JsonRecords() {
    }

    public static JsonValue parse(final String text) {
        return PROVIDER.createReader(new StringReader(text)).readValue();
    }

    /** The values a path selects: one for a plain path, each item for a "[*]" step, none when the path leads nowhere. */
    public static List<JsonValue> select(final JsonValue root, final String path) {
        if (path == null || path.isBlank() || ".".equals(path.trim())) {
            return List.of(root);
        }
        final String trimmed = path.trim();
        if (trimmed.startsWith("/")) {
            try {
                return List.of(PROVIDER.createPointer(trimmed).getValue((JsonStructure) root));
            } catch (final JsonException | ClassCastException e) {
                return List.of();
            }
        }
        List<JsonValue> current = List.of(root);
        int i = 0;
        while (i < trimmed.length() && !current.isEmpty()) {
            final char c = trimmed.charAt(i);
            final List<JsonValue> next = new ArrayList<>();
            if (c == '[') {
                final int end = trimmed.indexOf(']', i);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed '[' in " + path);
                }
                final String index = trimmed.substring(i + 1, end).trim();
                for (final JsonValue value : current) {
                    if (value instanceof JsonArray) {
                        final JsonArray array = (JsonArray) value;
                        if ("*".equals(index)) {
                            next.addAll(array);
                        } else {
                            final int n = Integer.parseInt(index);
                            if (n >= 0 && n < array.size()) {
                                next.add(array.get(n));
                            }
                        }
                    }
                }
                i = end + 1;
            } else {
                final int startName = c == '.' ? i + 1 : i;
                int end = startName;
                while (end < trimmed.length() && trimmed.charAt(end) != '.' && trimmed.charAt(end) != '[') {
                    end++;
                }
                final String name = trimmed.substring(startName, end);
                for (final JsonValue value : current) {
                    if (name.isEmpty()) {
                        next.add(value);
                    } else if (value instanceof JsonObject && ((JsonObject) value).containsKey(name)) {
                        next.add(((JsonObject) value).get(name));
                    }
                }
                i = end;
            }
            current = next;
        }
        return current;
    }

    /** A string's text, or the JSON text of any other value. */
    public static String text(final JsonValue value) {
        return value instanceof JsonString ? ((JsonString) value).getString() : String.valueOf(value);
    }

    /** The text with JSON string escapes, without the quotes. */
    public static String escape(final String text) {
        final String quoted = PROVIDER.createValue(text).toString();
        return quoted.substring(1, quoted.length() - 1);
    }

    /** A record of the object's fields: strings, booleans, INT or LONG for whole numbers, DOUBLE, nested records, arrays. */
    public static Record toRecord(final RecordBuilderFactory factory, final JsonObject object) {
        final Record.Builder builder = factory.newRecordBuilder();
        object.forEach((name, value) -> {
            final Schema.Entry.Builder entry = factory.newEntryBuilder().withName(name).withNullable(true);
            final Object java = toJava(factory, value);
            final Schema.Type type = typeOf(java);
            entry.withType(type);
            if (type == Schema.Type.ARRAY) {
                entry.withElementSchema(elementSchema(factory, (List<?>) java));
            } else if (type == Schema.Type.RECORD) {
                entry.withElementSchema(((Record) java).getSchema());
            }
            builder.with(entry.build(), java);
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
            final List<Object> items = ((JsonArray) value).stream().map(v -> toJava(factory, v)).collect(Collectors.toList());
            // numbers of one array share one type: DOUBLE as soon as one of them has a fraction
            if (items.stream().anyMatch(Double.class::isInstance) && items.stream().allMatch(v -> v == null || v instanceof Number)) {
                return items.stream().map(v -> v == null ? null : ((Number) v).doubleValue()).collect(Collectors.toList());
            }
            if (items.stream().anyMatch(Long.class::isInstance) && items.stream().allMatch(v -> v == null || v instanceof Number)) {
                return items.stream().map(v -> v == null ? null : ((Number) v).longValue()).collect(Collectors.toList());
            }
            return items;
        default:
            return null;
        }
    }

    private static Schema.Type typeOf(final Object java) {
        if (java == null || java instanceof String) {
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
        return java instanceof Record ? Schema.Type.RECORD : Schema.Type.ARRAY;
    }

    private static Schema elementSchema(final RecordBuilderFactory factory, final List<?> items) {
        final Object first = items.stream().filter(v -> v != null).findFirst().orElse(null);
        if (first instanceof Record) {
            return ((Record) first).getSchema();
        }
        final Schema.Builder builder = factory.newSchemaBuilder(typeOf(first));
        if (first instanceof List) {
            builder.withElementSchema(elementSchema(factory, (List<?>) first));
        }
        return builder.build();
    }

    /** The JSON form of a record, a collection, a map or a plain value. */
    public static JsonValue toJson(final Object value) {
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
        return PROVIDER.createValue(String.valueOf(value));
    }
}
