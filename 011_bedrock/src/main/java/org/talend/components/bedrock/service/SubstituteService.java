package org.talend.components.bedrock.service;

import java.util.List;
import java.util.function.Function;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.talend.components.bedrock.processor.Param;
import org.talend.components.common.stream.output.json.RecordToJson;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Fills placeholders in texts: {.input.path} reads the input record, {.response.path} the model's answer.
 * A path is a chain of ".field" and "[index]" steps ({.input.address.city}, {.response.content[0].text}); an
 * empty path stands for the whole record.
 */
@Service
public class SubstituteService extends BaseService {

    /**
     * The opener plus a prefix, for example "{.input", is the token searched for.
     */
    public static final String OPENER = "{";

    public static final String CLOSER = "}";

    public static final String INPUT_PREFIX = ".input";

    public static final String RESPONSE_PREFIX = ".response";

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    /**
     * The template with each {.input...} placeholder replaced by the input record's value: a text with its JSON
     * escapes (so it can sit inside a JSON string), any other value as JSON, a missing or null value as nothing.
     */
    public String substituteInputWithInputRecord(final Record input, final String template) {
        final JsonObject json = new RecordToJson().fromRecord(input);
        return replace(template, INPUT_PREFIX, path -> {
            final JsonValue value = select(json, path);
            if (value instanceof JsonString) {
                // toString gives the quoted, escaped JSON form. Dropping the outer quotes keeps
                // the escapes, so say "hi" becomes say \"hi\" and can sit inside a JSON body.
                final String quoted = value.toString();
                return quoted.substring(1, quoted.length() - 1);
            }
            return value == null || value == JsonValue.NULL ? null : value.toString();
        });
    }

    /**
     * A record with one text field per pair: its value with the {.input...} placeholders filled from the input
     * record and, when readResponse is set, the {.response...} ones from the answer (source, may be null). A value
     * that is one placeholder only and finds nothing gives null.
     */
    public Record buildExtractedKeyValuesRecord(final boolean readResponse, final Record input, final Record source,
            final List<Param> keyValuePairs) {
        final RecordToJson toJson = new RecordToJson();
        final JsonObject inputJson = toJson.fromRecord(input);
        final JsonObject responseJson = toJson.fromRecord(source);
        final Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        for (final Param pair : keyValuePairs) {
            // Unlike substituteInputWithInputRecord, text() unquotes strings, since the result
            // goes into a record field, not into JSON.
            String value = replace(pair.getValue(), INPUT_PREFIX, path -> text(select(inputJson, path)));
            if (readResponse) {
                value = replace(value, RESPONSE_PREFIX, path -> text(select(responseJson, path)));
            }
            // Every field is nullable because a lone placeholder that finds nothing gives null.
            builder.withString(recordBuilderFactory.newEntryBuilder().withName(pair.getKey()).withType(Schema.Type.STRING)
                    .withNullable(true).build(), value);
        }
        return builder.build();
    }

    /** Replaces each placeholder {prefix path} by what the dictionary gives (nothing for null). */
    private static String replace(final String text, final String prefix, final Function<String, String> dictionary) {
        if (text == null) {
            return null;
        }
        final String start = OPENER + prefix;
        final StringBuilder out = new StringBuilder();
        int from = 0;
        int at;
        // Each occurrence is handled left to right. Text between placeholders is copied unchanged.
        while ((at = text.indexOf(start, from)) >= 0) {
            final int keyStart = at + start.length();
            final int end = text.indexOf(CLOSER, keyStart);
            // With no closer, the rest of the text from the last placeholder on is copied
            // unchanged.
            if (end < 0) {
                break;
            }
            final String path = text.substring(keyStart, end);
            final int next = end + CLOSER.length();
            // {.inputs} is no {.input} placeholder
            if (!path.isEmpty() && path.charAt(0) != '.' && path.charAt(0) != '[') {
                out.append(text, from, next);
            } else {
                final String value = dictionary.apply(path);
                // Null is returned only when the placeholder is the whole text; inside other text
                // a missing value becomes an empty string. "{.response.nothing}" gives null, "x
                // {.response.nothing}" gives "x ".
                if (value == null && at == 0 && next == text.length()) {
                    return null;
                }
                out.append(text, from, at).append(value == null ? "" : value);
            }
            from = next;
        }
        return out.append(text.substring(from)).toString();
    }

    /** The value a path of ".field" and "[index]" steps leads to, or null. */
    private static JsonValue select(final JsonValue root, final String path) {
        JsonValue current = root;
        int i = 0;
        // Stops as soon as a step finds nothing.
        while (current != null && i < path.length()) {
            if (path.charAt(i) == '[') {
                final int end = path.indexOf(']', i);
                if (end < 0 || !(current instanceof JsonArray)) {
                    return null;
                }
                final JsonArray array = (JsonArray) current;
                final int index = Integer.parseInt(path.substring(i + 1, end).trim());
                // An index outside the array gives null rather than an exception.
                current = index >= 0 && index < array.size() ? array.get(index) : null;
                i = end + 1;
            } else if (path.charAt(i) == '.') {
                int end = i + 1;
                // A field name runs up to the next '.' or '['. For example, ".content[0].text"
                // reads content, then index 0, then text.
                while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
                    end++;
                }
                current = current instanceof JsonObject ? ((JsonObject) current).get(path.substring(i + 1, end)) : null;
                i = end;
            } else {
                // A step starting with any other character leads nowhere.
                return null;
            }
        }
        return current;
    }

    private static String text(final JsonValue value) {
        if (value == null || value == JsonValue.NULL) {
            return null;
        }
        // Strings come back unquoted; any other value gives its JSON text, so a number 3.0 gives
        // "3.0".
        return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
    }
}
