/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/** A JSON object (fields in order) with its schema. */
public class JsonRecord {

    private final Map<String, Object> fields;

    private final RecordMqlSchema recordMqlSchema;

    public JsonRecord(final Map<String, Object> fields, final RecordMqlSchema recordMqlSchema) {
        this.fields = fields;
        this.recordMqlSchema = recordMqlSchema;
    }

    /** A record whose schema is read from its values. */
    public static JsonRecord of(final LinkedHashMap<String, Object> fields, final boolean fullSchema) {
        final var schemaFields = new ArrayList<MqlSchemaField>();
        fields.forEach((k, v) -> schemaFields.add(new MqlSchemaField(k, null, JsonValueUtil.schemaOf(v, fullSchema), true)));
        return new JsonRecord(fields, new org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema("Record", schemaFields));
    }

    public Set<Map.Entry<String, Object>> fieldSet() {
        return fields.entrySet();
    }

    public boolean hasField(final String name) {
        return fields.containsKey(name);
    }

    public Object get(final String name) {
        return fields.get(name);
    }

    public RecordMqlSchema getRecordMqlSchema() {
        return recordMqlSchema;
    }

    @Override
    public String toString() {
        return JsonValueUtil.json2string(this);
    }
}
