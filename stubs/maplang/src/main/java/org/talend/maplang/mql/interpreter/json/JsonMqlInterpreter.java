/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json;

import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

/** Interpreter over JSON text: the input is bound under a name the script can use. */
public interface JsonMqlInterpreter extends MqlInterpreter<JsonMqlInterpreter> {

    JsonMqlInterpreter setInput(String name, String json);

    JsonMqlInterpreter setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode);

    /** The result as JsonRecord, JsonArray, String, Number, Boolean or null. */
    Object evalAsPayload();
}
