/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.selector.interpreter.impl;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ExprNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.selector.interpreter.SelectorInterpreter;
import org.talend.maplang.selector.interpreter.SelectorInterpreterException;

/** Keeps the selector and its model; the first step of a path is checked against the input schema. */
public abstract class AbstractSelectorInterpreterImpl<T> implements SelectorInterpreter<T> {

    private String selector;

    private String inputName;

    private ScriptNode model;

    @Override
    public T setSelector(final String selector) {
        this.selector = selector;
        this.model = null;
        return self();
    }

    public String getSelector() {
        return selector;
    }

    protected void setInputName(final String inputName) {
        this.inputName = inputName;
    }

    protected String getInputName() {
        return inputName;
    }

    protected boolean hasMqlModel() {
        return model != null;
    }

    protected void checkForEval() {
        if (selector == null || selector.isBlank()) {
            throw new SelectorInterpreterException(Messages.getMessage("MqlInterpreter.emptyScript"));
        }
    }

    protected ScriptNode getOrBuildMqlModel() {
        if (model == null) {
            final ScriptNode built = MqlParser.parseSelector(selector);
            ExprNode first = built.getBody();
            while (first instanceof ExprNode.Path && ((ExprNode.Path) first).getBase() != null
                    || first instanceof ExprNode.Index) {
                first = first instanceof ExprNode.Path ? ((ExprNode.Path) first).getBase() : ((ExprNode.Index) first).getBase();
            }
            final MqlSchema input = getInputMqlSchema();
            if (first instanceof ExprNode.Path && input instanceof RecordMqlSchema
                    && ((RecordMqlSchema) input).getField(((ExprNode.Path) first).getName()) == null) {
                throw new SelectorInterpreterException(Messages.getMessage("MqlInterpreter.unknownPath", selector));
            }
            model = built;
        }
        return model;
    }

    protected abstract MqlInterpreterContext getMqlInterpreterContext();

    protected abstract MqlSchema getInputMqlSchema();
}
