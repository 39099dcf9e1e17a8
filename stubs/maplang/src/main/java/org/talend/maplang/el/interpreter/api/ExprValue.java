// Stand-in for the maker's expression-language API: a value handled by an interpreter.
package org.talend.maplang.el.interpreter.api;

public interface ExprValue {

    Object getValue();
}
