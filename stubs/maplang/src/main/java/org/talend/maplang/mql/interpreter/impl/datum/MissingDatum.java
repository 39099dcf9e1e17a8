/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** The result of a path that leads nowhere: no field is written for it. */
public final class MissingDatum implements MqlDatum {

    public static final MissingDatum INSTANCE = new MissingDatum();

    private MissingDatum() {
    }

    public static boolean isMissingDatum(final MqlDatum datum) {
        return datum == null || datum instanceof MissingDatum;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return null;
    }
}
