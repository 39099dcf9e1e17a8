/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.parser.model.ScriptNode;

/** Compiles a parsed script into a function. */
public interface MqlFunctionBuilder {

    MqlFunction buildFunction(ScriptNode script);
}
