// Stand-in for the maker's expression-language API: evaluates an expression over stored values.
package org.talend.maplang.el.interpreter.api;

import java.util.Map;

public interface ExprInterpreter {

    ExprLangContext getContext();

    void storeValues(Map<String, Object> values);

    void setExpression(String expression);

    Boolean evalAsBoolean();
}
