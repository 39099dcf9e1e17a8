/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import lombok.Getter;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** A list of items of one schema; a map is held as a list of key/value entries (map = true). */
@Getter
public class ArrayMqlSchema extends AbstractMqlSchema {

    private final MqlSchema itemSchema;

    private final boolean map;

    public ArrayMqlSchema(final MqlSchema itemSchema) {
        this(itemSchema, false);
    }

    public ArrayMqlSchema(final MqlSchema itemSchema, final boolean map) {
        this.itemSchema = itemSchema;
        this.map = map;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.ARRAY;
    }

    @Override
    public String toString() {
        return "[" + itemSchema + "]";
    }
}
