package org.talend.components.processing.el.interpreter.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprLangContext;

/**
 * The interpreter of the functions' record filter. It holds the record values and the expression;
 * evaluating the filter language is not available yet, so a function with a filter set fails on
 * its first filtered record.
 */
public class CustomExprInterpreterImpl implements ExprInterpreter {

    private final ExprLangContext context;

    private final Map<String, Object> values = new HashMap<>();

    private String expression;

    public CustomExprInterpreterImpl(final ExprLangContext context) {
        this.context = context;
    }

    @Override
    public ExprLangContext getContext() {
        return context;
    }

    @Override
    public void storeValues(final Map<String, Object> recordValues) {
        values.clear();
        values.putAll(recordValues);
    }

    @Override
    public void setExpression(final String expression) {
        this.expression = expression;
    }

    @Override
    public Boolean evalAsBoolean() {
        throw new UnsupportedOperationException("The filter language is not available yet: " + expression);
    }
}
