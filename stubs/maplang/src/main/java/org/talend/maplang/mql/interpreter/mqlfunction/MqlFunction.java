/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

/** A compiled script: input datum in, result datum out. */
public interface MqlFunction {

    MqlDatum apply(MqlDatum input);
}
