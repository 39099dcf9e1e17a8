/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

/** Context for hosts whose schemas are of class S; the datum and schema configs are made on first use. */
public abstract class BaseMqlInterpreterContext<S> implements MqlInterpreterContext, SchemaCache<S> {

    private final ExprLangContext exprLangContext;

    private final MqlExecutionStatus executionStatus = new MqlExecutionStatus();

    private final Map<S, MqlSchema> schemas = new HashMap<>();

    private InterpreterConfig interpreterConfig = new DefaultInterpreterConfig();

    private DatumConfig datumConfig;

    private SchemaConfig<S> schemaConfig;

    public BaseMqlInterpreterContext(final ExprLangContext exprLangContext) {
        this.exprLangContext = exprLangContext == null ? new ExprLangContext() : exprLangContext;
    }

    protected abstract DatumConfig createDatumConfig();

    protected abstract SchemaConfig<S> createSchemaConfig();

    @Override
    public ExprLangContext getExprLangContext() {
        return exprLangContext;
    }

    @Override
    public InterpreterConfig getInterpreterConfig() {
        return interpreterConfig;
    }

    @Override
    public void setInterpreterConfig(final InterpreterConfig interpreterConfig) {
        this.interpreterConfig = interpreterConfig;
    }

    @Override
    public MqlExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    @Override
    public DatumConfig getDatumConfig() {
        if (datumConfig == null) {
            datumConfig = createDatumConfig();
        }
        return datumConfig;
    }

    @Override
    public SchemaConfig<S> getSchemaConfig() {
        if (schemaConfig == null) {
            schemaConfig = createSchemaConfig();
        }
        return schemaConfig;
    }

    @Override
    public MqlSchema getMqlSchema(final S schema) {
        return schemas.get(schema);
    }

    @Override
    public void putMqlSchema(final S schema, final MqlSchema mqlSchema) {
        schemas.put(schema, mqlSchema);
    }

    @Override
    public MqlSchema getMqlSchemaForValue(final Object value, final MqlSchemaKind kind) {
        final DatumAdapter adapter = getDatumConfig().getDatumAdapter();
        if (value == null) {
            return new PrimitiveMqlSchema(MqlSchema.SchemaType.STRING);
        }
        if (adapter.hasMqlSchema(value)) {
            return adapter.getMqlSchema(value);
        }
        final SchemaConfig<S> config = getSchemaConfig();
        final S schema = adapter.hasSchema(value) ? adapter.getSchema(value, config.getSchemaClass()) : null;
        return new MqlSchemaBuilder<>(this, config.getSchemaContentProvider(), kind, this).buildMqlSchema(schema);
    }
}
