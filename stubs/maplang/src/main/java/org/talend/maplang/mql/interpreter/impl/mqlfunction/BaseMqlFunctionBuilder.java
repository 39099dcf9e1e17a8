/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.MqlEvaluator;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.parser.model.ScriptNode;

/** Compiles scripts for inputs described by host schemas of class S; the input is reachable under its name. */
public class BaseMqlFunctionBuilder<S> implements MqlFunctionBuilder {

    private final MqlInterpreterContext interpreterContext;

    private S inputSchema;

    private S outputSchema;

    private String inputName = "";

    public BaseMqlFunctionBuilder(final MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    public BaseMqlFunctionBuilder<S> setInputSchema(final S inputSchema) {
        this.inputSchema = inputSchema;
        return this;
    }

    public BaseMqlFunctionBuilder<S> setOutputSchema(final S outputSchema) {
        this.outputSchema = outputSchema;
        return this;
    }

    public S getOutputSchema() {
        return outputSchema;
    }

    public BaseMqlFunctionBuilder<S> setInputName(final String inputName) {
        this.inputName = inputName == null ? "" : inputName;
        return this;
    }

    public MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MqlFunction buildFunction(final ScriptNode script) {
        MqlSchema inputMqlSchema = null;
        if (inputSchema != null) {
            final SchemaCache<S> cache = interpreterContext instanceof SchemaCache ? (SchemaCache<S>) interpreterContext : null;
            inputMqlSchema = new MqlSchemaBuilder<S>(interpreterContext, interpreterContext.getSchemaConfig().getSchemaContentProvider(),
                    MqlSchemaKind.IN, cache).buildMqlSchema(inputSchema);
        }
        return new MqlEvaluator(interpreterContext, script, inputName, inputMqlSchema);
    }
}
