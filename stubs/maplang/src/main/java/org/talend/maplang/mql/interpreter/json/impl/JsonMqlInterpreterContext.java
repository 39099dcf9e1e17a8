/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json.impl;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

/** JSON values carry their own schemas, so there is no host schema class. */
public class JsonMqlInterpreterContext extends BaseMqlInterpreterContext<MqlSchema> {

    private MqlSchemaBuilderMode mode = MqlSchemaBuilderMode.FIRST_ITEM;

    public JsonMqlInterpreterContext(final ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    public MqlSchemaBuilderMode getMode() {
        return mode;
    }

    public void setMode(final MqlSchemaBuilderMode mode) {
        this.mode = mode;
    }

    @Override
    protected DatumConfig createDatumConfig() {
        return new JsonDatumConfig();
    }

    @Override
    protected SchemaConfig<MqlSchema> createSchemaConfig() {
        return null;
    }

    @Override
    public MqlSchema getMqlSchemaForValue(final Object value, final MqlSchemaKind kind) {
        return JsonValueUtil.schemaOf(value, mode == MqlSchemaBuilderMode.FULL);
    }
}
