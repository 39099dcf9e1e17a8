/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** Engine schemas already built for host schemas. */
public interface SchemaCache<S> {

    MqlSchema getMqlSchema(S schema);

    void putMqlSchema(S schema, MqlSchema mqlSchema);
}
