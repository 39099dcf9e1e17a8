/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.datum;

import lombok.Getter;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

@Getter
public class SingleMqlDatum implements MqlDatum {

    private final MqlInterpreterContext context;

    private final Object value;

    private final MqlSchema mqlSchema;

    public SingleMqlDatum(final MqlInterpreterContext context, final Object value, final MqlSchema mqlSchema) {
        this.context = context;
        this.value = value;
        this.mqlSchema = mqlSchema;
    }
}
