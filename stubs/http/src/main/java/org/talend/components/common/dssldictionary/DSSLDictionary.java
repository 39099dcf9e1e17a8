// Stand-in for the maker's common library: a dictionary over a record. A key is a path in the record (".name",
// ".address.city", ".lines[0]"); its value is a string's text or the JSON text of any other value ("" for null).
// A path that leads nowhere gives null (logged when asked).
package org.talend.components.common.dssldictionary;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.stream.JsonParserFactory;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.http.service.JsonRecords;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
public abstract class DSSLDictionary implements UnaryOperator<String> {

    private final JsonValue root;

    private final boolean logIfNotFound;

    private final boolean structuresAsJson;

    /**
     * @param structuresAsJson when false, a path leading to a record or an array counts as not found.
     */
    protected DSSLDictionary(final Record record, final JsonParserFactory jsonParserFactory,
            final RecordBuilderFactory recordBuilderFactory, final boolean logIfNotFound, final boolean structuresAsJson) {
        this.root = JsonRecords.toJson(record);
        this.logIfNotFound = logIfNotFound;
        this.structuresAsJson = structuresAsJson;
    }

    @Override
    public String apply(final String key) {
        final List<JsonValue> found = JsonRecords.select(root, key);
        final JsonValue value = found.isEmpty() ? null : found.get(0);
        if (value == null || !structuresAsJson && value instanceof JsonStructure) {
            if (logIfNotFound) {
                log.warn("No value for '{}'", key);
            }
            return null;
        }
        return value == JsonValue.NULL ? "" : JsonRecords.text(value);
    }
}
