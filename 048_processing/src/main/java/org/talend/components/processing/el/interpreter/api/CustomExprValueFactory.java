/*
 * Implements ExprValueFactory by wrapping each value in a CustomExprValueImpl, either from a plain
 * object or from a string passed along with a class.
 */
package org.talend.components.processing.el.interpreter.api;

import org.talend.components.processing.el.interpreter.impl.CustomExprValueImpl;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;

public final class CustomExprValueFactory implements ExprValueFactory {

    @Override
    public ExprValue create(Object value) {
        return new CustomExprValueImpl(value);
    }

    @Override
    public ExprValue create(String value, Class<?> clazz) {
        return new CustomExprValueImpl(value, clazz);
    }
}
