/*
 * Flattens a JSON object, recursively, into an insertion-ordered map from option paths to text
 * values. Object keys join with dots and array items take a bracketed index. Strings give their
 * content, other scalars give their JSON text, and nulls are dropped.
 */
package org.talend.components.processing.functions.helper;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Turns a JSON object into option paths and values: {"a":{"b":1},"l":["x"]} gives a.b=1, l[0]=x.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    public static Map<String, String> flattenAsMap(final String json) {
        final Map<String, String> result = new LinkedHashMap<>();
        // Null or blank input gives an empty map rather than a parse error; any other text must be
        // a JSON object, because readObject requires one.
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            flatten("", reader.readObject(), result);
        }
        return result;
    }

    private static void flatten(final String path, final JsonValue value, final Map<String, String> result) {
        switch (value.getValueType()) {
        case OBJECT:
            ((JsonObject) value).forEach((key, child) -> flatten(path.isEmpty() ? key : path + "." + key, child, result));
            break;
        case ARRAY:
            final JsonArray array = (JsonArray) value;
            for (int i = 0; i < array.size(); i++) {
                flatten(path + "[" + i + "]", array.get(i), result);
            }
            break;
        case STRING:
            result.put(path, ((JsonString) value).getString());
            break;
        case NULL:
            break;
        default:
            // Numbers and booleans keep their JSON text, so 1.5 gives 1.5 and true gives true.
            result.put(path, value.toString());
        }
    }
}
