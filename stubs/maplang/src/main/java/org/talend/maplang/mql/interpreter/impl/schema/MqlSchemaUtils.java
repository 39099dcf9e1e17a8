/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

public final class MqlSchemaUtils {

    private MqlSchemaUtils() {
    }

    /** True when the array stands for a map (strict: only a declared map counts). */
    public static boolean isMap(final ArrayMqlSchema schema, final boolean strict) {
        return schema.isMap();
    }

    /** Builds the host schema for an engine schema with the host's schema builder. */
    @SuppressWarnings("unchecked")
    public static <S> S toNative(final MqlSchema schema, final SchemaBuilder<S> builder, final Class<S> schemaClass) {
        if (schema instanceof AbstractMqlSchema && schemaClass.isInstance(((AbstractMqlSchema) schema).getNativeSchema())) {
            return (S) ((AbstractMqlSchema) schema).getNativeSchema();
        }
        switch (schema.getSchemaType()) {
        case RECORD:
            final org.talend.maplang.mql.schema.impl.RecordMqlSchema record = (org.talend.maplang.mql.schema.impl.RecordMqlSchema) schema;
            final SchemaBuilder.RecordSchemaBuilder<S> recordBuilder = builder.record(record.getName());
            int index = 0;
            for (MqlSchemaField field : record.getFields()) {
                recordBuilder.field(index++, field.getName(), field.getOriginalName(),
                        toNative(field.getSchema(), builder, schemaClass), field.isOptional());
            }
            return recordBuilder.build();
        case ARRAY:
            return builder.array().items(toNative(((ArrayMqlSchema) schema).getItemSchema(), builder, schemaClass)).build();
        case CHOICE:
            final SchemaBuilder.ChoiceSchemaBuilder<S> choiceBuilder = builder.choice();
            schema.getChoiceTypes().forEach(t -> choiceBuilder.addType(toNative(t, builder, schemaClass)));
            return choiceBuilder.build();
        case MAP:
        case ENUM:
            throw new MqlSchemaException("Unsupported schema type " + schema.getSchemaType());
        default:
            return builder.primitive((PrimitiveMqlSchema) schema);
        }
    }
}
