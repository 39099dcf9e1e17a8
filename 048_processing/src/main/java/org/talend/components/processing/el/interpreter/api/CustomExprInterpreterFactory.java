/*
 * Static factory for expression interpreters backed by CustomExprInterpreterImpl; the no-argument
 * form builds a fresh ExprLangContext on each call, so interpreters made that way share no
 * context.
 */
package org.talend.components.processing.el.interpreter.api;

import org.talend.components.processing.el.interpreter.impl.CustomExprInterpreterImpl;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprLangContext;

public final class CustomExprInterpreterFactory {

    private CustomExprInterpreterFactory() {
    }

    public static ExprInterpreter create() {
        return create(new ExprLangContext());
    }

    public static ExprInterpreter create(ExprLangContext context) {
        return new CustomExprInterpreterImpl(context);
    }

}
