/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/** Reads a host schema through its content provider into an engine schema (cached). */
public class MqlSchemaBuilder<S> {

    private final MqlInterpreterContext context;

    private final SchemaContentProvider<S> provider;

    private final MqlSchemaKind kind;

    private final SchemaCache<S> cache;

    public MqlSchemaBuilder(final MqlInterpreterContext context, final SchemaContentProvider<S> provider,
            final MqlSchemaKind kind, final SchemaCache<S> cache) {
        this.context = context;
        this.provider = provider;
        this.kind = kind;
        this.cache = cache;
    }

    public MqlSchema buildMqlSchema(final S hostSchema) {
        if (hostSchema == null) {
            return new PrimitiveMqlSchema(MqlSchema.SchemaType.STRING);
        }
        final MqlSchema cached = cache == null ? null : cache.getMqlSchema(hostSchema);
        if (cached != null) {
            return cached;
        }
        final S schema = provider.clean(hostSchema, kind);
        final AbstractMqlSchema result;
        if (provider.isRecord(schema)) {
            final List<MqlSchemaField> fields = new ArrayList<>();
            for (String name : provider.getFieldNames(schema)) {
                fields.add(new MqlSchemaField(provider.getDsqlFieldName(schema, name), provider.getOriginalFieldName(schema, name),
                        buildMqlSchema(provider.getFieldSchema(schema, name)), provider.isOptionalField(schema, name)));
            }
            result = new RecordMqlSchema(provider.getRecordName(schema, false), fields);
        } else if (provider.isMap(schema)) {
            result = new ArrayMqlSchema(buildMqlSchema(provider.getMapEntrySchema(schema)), true);
        } else if (provider.isArray(schema)) {
            result = new ArrayMqlSchema(buildMqlSchema(provider.getElementType(schema)));
        } else if (provider.isChoice(schema)) {
            final List<MqlSchema> types = new ArrayList<>();
            for (int i = 0; i < provider.getNbrOfAlternatives(schema); i++) {
                types.add(buildMqlSchema(provider.getAlternativeSchema(schema, i)));
            }
            result = new ChoiceMqlSchema(types);
        } else if (provider.isEnum(schema)) {
            result = new PrimitiveMqlSchema(MqlSchema.SchemaType.ENUM);
        } else {
            result = new PrimitiveMqlSchema(provider.getPrimitiveType(schema), provider.getDecimalScale(schema));
        }
        result.attach(context, hostSchema);
        if (cache != null) {
            cache.putMqlSchema(hostSchema, result);
        }
        return result;
    }
}
