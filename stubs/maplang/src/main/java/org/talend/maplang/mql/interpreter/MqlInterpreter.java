/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

import org.talend.maplang.mql.parser.model.ScriptNode;

/** Runs a script on an input; setters return the interpreter itself (T). */
public interface MqlInterpreter<T> {

    /** Sets the script text; a script with nothing to run throws EmptyMqlScriptException. */
    T setScript(String script);

    T setScriptModel(ScriptNode scriptModel);

    MqlInterpreterContext getContext();

    Object eval();

    T self();
}
