// Stand-in for the maker's expression-language API: makes interpreter values.
package org.talend.maplang.el.interpreter.api;

public interface ExprValueFactory {

    ExprValue create(Object value);

    ExprValue create(String value, Class<?> clazz);
}
