/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.external.functions;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

/** getContextVariable(name): the value a "@ContextVariable(name = ..., value = ...)" annotation declared, else null. */
public class GetContextVariableFunction implements ExprLangFunction {

    @Override
    public String getName() {
        return "getContextVariable";
    }

    @Override
    public Object call(final ExprLangContext context, final Object... args) {
        if (args.length != 1) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.wrongArgCount", getName(), 1, args.length));
        }
        return args[0] == null ? null : context.getVariables().get(String.valueOf(args[0]));
    }
}
