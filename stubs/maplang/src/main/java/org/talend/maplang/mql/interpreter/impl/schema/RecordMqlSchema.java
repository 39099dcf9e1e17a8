/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.List;

import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/** The record schema the interpreter builds (same as the general record schema). */
public class RecordMqlSchema extends org.talend.maplang.mql.schema.impl.RecordMqlSchema {

    public RecordMqlSchema(final String name, final List<MqlSchemaField> fields) {
        super(name, fields);
    }
}
