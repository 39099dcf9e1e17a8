/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.EmptyMqlScriptException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ScriptNode;

/**
 * Base of the interpreters: keeps the script (parsed on first evaluation), creates the context on first use, and
 * compiles with the host's function builder before each evaluation.
 */
public abstract class AbstractMqlInterpreterImpl<T> implements MqlInterpreter<T> {

    private final ExprLangContext exprLangContext;

    private MqlInterpreterContext context;

    private String script;

    private ScriptNode scriptModel;

    protected AbstractMqlInterpreterImpl(final ExprLangContext exprLangContext) {
        this.exprLangContext = exprLangContext;
    }

    protected AbstractMqlInterpreterImpl(final MqlInterpreterContext context) {
        this.context = context;
        this.exprLangContext = context.getExprLangContext();
    }

    protected abstract MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext);

    protected abstract MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext context);

    protected abstract boolean hasInput();

    protected abstract MqlDatum createInputDatum();

    /** Forgets the current input (subclasses drop their own and call this). */
    protected void clearInput() {
        // the base keeps no input of its own
    }

    @Override
    public MqlInterpreterContext getContext() {
        if (context == null) {
            context = createMqlInterpreterContext(exprLangContext);
        }
        return context;
    }

    @Override
    public T setScript(final String script) {
        this.script = script;
        this.scriptModel = null;
        if (MqlParser.isEmpty(script)) {
            throw new EmptyMqlScriptException();
        }
        return self();
    }

    @Override
    public T setScriptModel(final ScriptNode scriptModel) {
        this.scriptModel = scriptModel;
        this.script = null;
        return self();
    }

    protected void checkForEval() {
        if (scriptModel == null && MqlParser.isEmpty(script)) {
            throw new EmptyMqlScriptException();
        }
        if (!hasInput()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noInputData"));
        }
    }

    /** Compiles (parsing the script once) and evaluates; returns the result as a host value. */
    protected Object compileAndEvalAsPayload(final NullProgressMonitor monitor) {
        if (scriptModel == null) {
            scriptModel = MqlParser.parseScript(script);
        }
        final MqlDatum result = createMqlFunctionBuilder(getContext()).buildFunction(scriptModel).apply(createInputDatum());
        if (MissingDatum.isMissingDatum(result)) {
            return null;
        }
        return getContext().getDatumConfig().getDatumAdapter().adaptFromMql(result.getValue(), result.getMqlSchema());
    }
}
