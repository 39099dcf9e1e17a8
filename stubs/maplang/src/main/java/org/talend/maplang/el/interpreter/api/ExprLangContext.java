/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.el.interpreter.api;

import java.util.HashMap;
import java.util.Map;

/** Expression settings shared by an interpreter: extra functions, java-call switch, variables. */
public class ExprLangContext {

    private boolean javaCallAllowed;

    private Map<String, ExprLangFunction> functions = new HashMap<>();

    private final Map<String, Object> variables = new HashMap<>();

    private final Map<String, Object> store = new HashMap<>();

    private ExprValueFactory exprValueFactory;

    public boolean isJavaCallAllowed() {
        return javaCallAllowed;
    }

    public void setJavaCallAllowed(final boolean javaCallAllowed) {
        this.javaCallAllowed = javaCallAllowed;
    }

    /** Extra functions by lower-case name; the returned map is the live one. */
    public Map<String, ExprLangFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(final Map<String, ExprLangFunction> functions) {
        this.functions = functions == null ? new HashMap<>() : functions;
    }

    /** Variables declared by the script's annotations (context variables). */
    public Map<String, Object> getVariables() {
        return variables;
    }

    /** Named objects the interpreter's user keeps with the context. */
    public Map<String, Object> getStore() {
        return store;
    }

    public ExprValueFactory getExprValueFactory() {
        return exprValueFactory;
    }

    public void setExprValueFactory(final ExprValueFactory exprValueFactory) {
        this.exprValueFactory = exprValueFactory;
    }
}
