/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json.impl;

import java.util.List;

import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;

/** A JSON array with its schema. */
public class JsonArray {

    private final List<Object> items;

    private final ArrayMqlSchema mqlSchema;

    public JsonArray(final List<Object> items, final ArrayMqlSchema mqlSchema) {
        this.items = items;
        this.mqlSchema = mqlSchema;
    }

    public List<Object> getItems() {
        return items;
    }

    public ArrayMqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public String toString() {
        return JsonValueUtil.json2string(this);
    }
}
