/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

/** What an interpreter works with: host adapters, settings and the status of the last run. */
public interface MqlInterpreterContext {

    ExprLangContext getExprLangContext();

    InterpreterConfig getInterpreterConfig();

    void setInterpreterConfig(InterpreterConfig interpreterConfig);

    MqlExecutionStatus getExecutionStatus();

    @SuppressWarnings("rawtypes")
    SchemaConfig getSchemaConfig();

    DatumConfig getDatumConfig();

    /** The engine schema of a host value (built from the value's host schema). */
    MqlSchema getMqlSchemaForValue(Object value, MqlSchemaKind kind);
}
