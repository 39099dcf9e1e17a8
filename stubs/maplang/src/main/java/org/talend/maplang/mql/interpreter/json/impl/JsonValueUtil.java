/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/** JSON text to values (JsonRecord, JsonArray, String, Integer/Long/BigDecimal, Boolean, null) and back. */
public final class JsonValueUtil {

    private JsonValueUtil() {
    }

    /** JSON text of a value; a plain string is returned as it is (not quoted). */
    public static String json2string(final Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        final StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(final Object value, final StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else if (value instanceof JsonRecord) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((JsonRecord) value).fieldSet()) {
                out.append(first ? "" : ",");
                write(e.getKey(), out);
                out.append(':');
                write(e.getValue(), out);
                first = false;
            }
            out.append('}');
        } else if (value instanceof JsonArray || value instanceof List) {
            final List<?> items = value instanceof JsonArray ? ((JsonArray) value).getItems() : (List<?>) value;
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                out.append(i == 0 ? "" : ",");
                write(items.get(i), out);
            }
            out.append(']');
        } else if (value instanceof BigDecimal) {
            out.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            write(value.toString(), out);
        }
    }

    /** The schema of a value; for arrays, all items' record fields are merged when full is set, else the first item's. */
    public static MqlSchema schemaOf(final Object value, final boolean full) {
        if (value instanceof JsonRecord) {
            return ((JsonRecord) value).getRecordMqlSchema();
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).getMqlSchema();
        }
        if (value instanceof Integer) {
            return new PrimitiveMqlSchema(SchemaType.INTEGER);
        }
        if (value instanceof Long) {
            return new PrimitiveMqlSchema(SchemaType.LONG);
        }
        if (value instanceof Float || value instanceof Double) {
            return new PrimitiveMqlSchema(value instanceof Float ? SchemaType.FLOAT : SchemaType.DOUBLE);
        }
        if (value instanceof BigDecimal) {
            return new PrimitiveMqlSchema(SchemaType.DECIMAL, Math.max(0, ((BigDecimal) value).scale()));
        }
        return new PrimitiveMqlSchema(value instanceof Boolean ? SchemaType.BOOLEAN : SchemaType.STRING);
    }

    static ArrayMqlSchema arraySchema(final List<Object> items, final boolean full) {
        if (items.isEmpty()) {
            return new ArrayMqlSchema(new PrimitiveMqlSchema(SchemaType.STRING));
        }
        if (!full || !items.stream().allMatch(JsonRecord.class::isInstance)) {
            return new ArrayMqlSchema(schemaOf(items.get(0), full));
        }
        final Map<String, MqlSchemaField> fields = new LinkedHashMap<>();
        items.forEach(i -> ((JsonRecord) i).getRecordMqlSchema().getFields().forEach(f -> fields.putIfAbsent(f.getName(), f)));
        return new ArrayMqlSchema(new RecordMqlSchema("Record", new ArrayList<>(fields.values())));
    }

    /** Parses JSON text. */
    public static Object parse(final String json, final boolean full) {
        final int[] pos = { 0 };
        final Object value = read(json, pos, full);
        skip(json, pos);
        if (pos[0] != json.length()) {
            throw invalid(json, pos[0]);
        }
        return value;
    }

    private static MqlInterpreterException invalid(final String json, final int at) {
        return new MqlInterpreterException(Messages.getMessage("MqlInterpreter.invalidJson", "unexpected "
                + (at < json.length() ? "'" + json.charAt(at) + "'" : "end") + " at offset " + at));
    }

    private static void skip(final String json, final int[] pos) {
        while (pos[0] < json.length() && Character.isWhitespace(json.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static Object read(final String json, final int[] pos, final boolean full) {
        skip(json, pos);
        if (pos[0] >= json.length()) {
            throw invalid(json, pos[0]);
        }
        final char c = json.charAt(pos[0]);
        if (c == '{') {
            pos[0]++;
            final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            skip(json, pos);
            if (json.startsWith("}", pos[0])) {
                pos[0]++;
                return JsonRecord.of(fields, full);
            }
            while (true) {
                skip(json, pos);
                if (!json.startsWith("\"", pos[0])) {
                    throw invalid(json, pos[0]);
                }
                final String key = (String) read(json, pos, full);
                skip(json, pos);
                expect(json, pos, ':');
                fields.put(key, read(json, pos, full));
                skip(json, pos);
                if (json.startsWith("}", pos[0])) {
                    pos[0]++;
                    return JsonRecord.of(fields, full);
                }
                expect(json, pos, ',');
            }
        }
        if (c == '[') {
            pos[0]++;
            final List<Object> items = new ArrayList<>();
            skip(json, pos);
            if (json.startsWith("]", pos[0])) {
                pos[0]++;
                return new JsonArray(items, arraySchema(items, full));
            }
            while (true) {
                items.add(read(json, pos, full));
                skip(json, pos);
                if (json.startsWith("]", pos[0])) {
                    pos[0]++;
                    return new JsonArray(items, arraySchema(items, full));
                }
                expect(json, pos, ',');
            }
        }
        if (c == '"') {
            final StringBuilder sb = new StringBuilder();
            int i = pos[0] + 1;
            while (i < json.length() && json.charAt(i) != '"') {
                char ch = json.charAt(i);
                if (ch == '\\' && i + 1 < json.length()) {
                    ch = json.charAt(++i);
                    if (ch == 'u' && i + 4 < json.length()) {
                        ch = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                    }
                }
                sb.append(ch);
                i++;
            }
            if (i >= json.length()) {
                throw invalid(json, i);
            }
            pos[0] = i + 1;
            return sb.toString();
        }
        for (String word : List.of("true", "false", "null")) {
            if (json.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int end = pos[0];
        while (end < json.length() && "+-0123456789.eE".indexOf(json.charAt(end)) >= 0) {
            end++;
        }
        try {
            final String text = json.substring(pos[0], end);
            final BigDecimal number = new BigDecimal(text);
            pos[0] = end;
            if (!text.contains(".") && !text.toLowerCase().contains("e")) {
                return number.toBigInteger().bitLength() < 32 ? (Object) number.intValue() : number.toBigInteger().bitLength() < 64 ? (Object) number.longValue() : number;
            }
            return number;
        } catch (NumberFormatException e) {
            throw invalid(json, pos[0]);
        }
    }

    private static void expect(final String json, final int[] pos, final char c) {
        if (pos[0] >= json.length() || json.charAt(pos[0]) != c) {
            throw invalid(json, pos[0]);
        }
        pos[0]++;
    }
}
