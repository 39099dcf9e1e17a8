/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json.impl;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

public class JsonMqlInterpreterImpl extends AbstractMqlInterpreterImpl<JsonMqlInterpreter> implements JsonMqlInterpreter {

    private String inputName = "";

    private Object input;

    private boolean hasInput;

    public JsonMqlInterpreterImpl(final ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    private JsonMqlInterpreterContext jsonContext() {
        return (JsonMqlInterpreterContext) getContext();
    }

    @Override
    public JsonMqlInterpreter setMqlSchemaBuilderMode(final MqlSchemaBuilderMode mode) {
        jsonContext().setMode(mode);
        return this;
    }

    @Override
    public JsonMqlInterpreter setInput(final String name, final String json) {
        clearInput();
        this.inputName = name;
        this.input = JsonValueUtil.parse(json, jsonContext().getMode() == MqlSchemaBuilderMode.FULL);
        this.hasInput = true;
        return this;
    }

    @Override
    protected void clearInput() {
        input = null;
        hasInput = false;
        super.clearInput();
    }

    @Override
    protected boolean hasInput() {
        return hasInput;
    }

    @Override
    protected MqlDatum createInputDatum() {
        return new SingleMqlDatum(getContext(), input, getContext().getMqlSchemaForValue(input, MqlSchemaKind.IN));
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(final ExprLangContext exprLangContext) {
        return new JsonMqlInterpreterContext(exprLangContext);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(final MqlInterpreterContext context) {
        return new BaseMqlFunctionBuilder<MqlSchema>(context).setInputName(inputName);
    }

    @Override
    public Object eval() {
        return evalAsPayload();
    }

    @Override
    public Object evalAsPayload() {
        checkForEval();
        return compileAndEvalAsPayload(new NullProgressMonitor());
    }

    @Override
    public JsonMqlInterpreter self() {
        return this;
    }
}
