/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.json.impl.JsonMqlInterpreterImpl;

public final class JsonMqlInterpreterFactory {

    private JsonMqlInterpreterFactory() {
    }

    public static JsonMqlInterpreter create() {
        return new JsonMqlInterpreterImpl(new ExprLangContext());
    }
}
