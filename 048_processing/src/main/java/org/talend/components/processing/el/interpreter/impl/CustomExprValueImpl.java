package org.talend.components.processing.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValue;

/**
 * A value given to the filter interpreter.
 */
public class CustomExprValueImpl implements ExprValue {

    private final Object value;

    public CustomExprValueImpl(final Object value) {
        this.value = value;
    }

    public CustomExprValueImpl(final String value, final Class<?> type) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
