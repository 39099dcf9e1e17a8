/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.schema;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A field of a record schema. */
@Getter
@AllArgsConstructor
public class MqlSchemaField {

    private final String name;

    private final String originalName;

    private final MqlSchema schema;

    private final boolean optional;
}
