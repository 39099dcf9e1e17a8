/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.schema.impl;

import java.util.List;

import lombok.Getter;

import org.talend.maplang.mql.interpreter.impl.schema.AbstractMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/** A record: named fields in order. */
@Getter
public class RecordMqlSchema extends AbstractMqlSchema {

    private final String name;

    private final List<MqlSchemaField> fields;

    public RecordMqlSchema(final String name, final List<MqlSchemaField> fields) {
        this.name = name;
        this.fields = fields;
    }

    public MqlSchemaField getField(final String fieldName) {
        return fields.stream().filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.RECORD;
    }

    @Override
    public String toString() {
        return "{" + fields.stream().map(f -> f.getName() + ":" + f.getSchema()).reduce((a, b) -> a + "," + b).orElse("") + "}";
    }
}
