/*
 * Builds MQL functions whose schemas are Talend component kit Schema objects. The interpreter
 * context is either a TckMqlInterpreterContext built from a RecordBuilderFactory (optionally with
 * an expression-language context) or any context passed in. The schema setters return this class,
 * so chained calls keep the narrower type.
 */
package org.talend.components.tckdsl.interpreter;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckMqlFunctionBuilder extends BaseMqlFunctionBuilder<Schema> {

    public TckMqlFunctionBuilder(RecordBuilderFactory recordBuilderFactory) {
        // With no expression-language context given, TckMqlInterpreterContext hands null to its
        // base.
        super(new TckMqlInterpreterContext(recordBuilderFactory));
    }

    public TckMqlFunctionBuilder(MqlInterpreterContext context) {
        super(context);
    }
    
    public TckMqlFunctionBuilder(RecordBuilderFactory recordBuilderFactory, ExprLangContext exprLangContext) {
        super(new TckMqlInterpreterContext(recordBuilderFactory, exprLangContext));
    }
    
    @Override
    public TckMqlFunctionBuilder setInputSchema(Schema inputSchema) {
        super.setInputSchema(inputSchema);
        return this;
    }

    @Override
    public TckMqlFunctionBuilder setOutputSchema(Schema outputSchema) {
        super.setOutputSchema(outputSchema);
        return this;
    }
    
    @Override
    public TckMqlInterpreterContext getInterpreterContext() {
        // The cast holds for the factory-based constructors; a context given to the
        // MqlInterpreterContext constructor that is not a TckMqlInterpreterContext makes this
        // throw ClassCastException.
        return (TckMqlInterpreterContext)super.getInterpreterContext();
    }

}
