/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

/** Keeps the host schema a schema was read from, or builds it through the context's schema builder. */
public abstract class AbstractMqlSchema implements MqlSchema {

    private MqlInterpreterContext context;

    private Object nativeSchema;

    public AbstractMqlSchema attach(final MqlInterpreterContext context, final Object nativeSchema) {
        this.context = context;
        this.nativeSchema = nativeSchema;
        return this;
    }

    Object getNativeSchema() {
        return nativeSchema;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object getSchema(final Class<?> schemaClass) {
        if (nativeSchema != null && schemaClass.isInstance(nativeSchema)) {
            return nativeSchema;
        }
        final SchemaConfig config = context == null ? null : context.getSchemaConfig();
        if (config == null || !schemaClass.equals(config.getSchemaClass())) {
            return null;
        }
        nativeSchema = MqlSchemaUtils.toNative(this, config.getSchemaBuilder(), (Class) schemaClass);
        return nativeSchema;
    }
}
