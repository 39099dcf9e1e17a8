/*
 * Plugs Talend record handling into the MQL interpreter context by overriding the two config
 * hooks. Both the datum config and the schema config are built from the one RecordBuilderFactory
 * kept here, so records and schemas come from the same factory. An expression-language context is
 * passed straight to the base and may be null.
 */
package org.talend.components.tckdsl.interpreter;

import org.talend.components.tckdsl.interpreter.datum.TckDatumConfig;
import org.talend.components.tckdsl.interpreter.schema.TckSchemaConfig;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckMqlInterpreterContext extends BaseMqlInterpreterContext<Schema> {

    /**
     * Shared by every config this context creates.
     */
    private final RecordBuilderFactory recordBuilderFactory;

    public TckMqlInterpreterContext(RecordBuilderFactory recordBuilderFactory) {
        this(recordBuilderFactory, null);
    }
    
    public TckMqlInterpreterContext(RecordBuilderFactory recordBuilderFactory, ExprLangContext exprLangContext) {
        super(exprLangContext);
        this.recordBuilderFactory = recordBuilderFactory;
    }
    
    @Override
    protected DatumConfig createDatumConfig() {
        // A new config on each call; TckDatumConfig then creates its adapter and datum builder
        // lazily from this factory.
        return new TckDatumConfig(recordBuilderFactory);
    }

    @Override
    protected SchemaConfig<Schema> createSchemaConfig() {
        // TckSchemaConfig keeps one content provider, so its generated record names live as long
        // as that config does.
        return new TckSchemaConfig(recordBuilderFactory);
    }
    
}
