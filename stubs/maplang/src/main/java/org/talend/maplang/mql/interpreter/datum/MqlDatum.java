/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** A value during evaluation, with its schema. */
public interface MqlDatum {

    Object getValue();

    MqlSchema getMqlSchema();
}
