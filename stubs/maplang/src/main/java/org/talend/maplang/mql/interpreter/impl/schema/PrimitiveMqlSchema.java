/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import lombok.Getter;

/** A scalar type; the decimal scale only matters for DECIMAL. */
@Getter
public class PrimitiveMqlSchema extends AbstractMqlSchema {

    private final SchemaType schemaType;

    private final int decimalScale;

    public PrimitiveMqlSchema(final SchemaType schemaType) {
        this(schemaType, 0);
    }

    public PrimitiveMqlSchema(final SchemaType schemaType, final int decimalScale) {
        this.schemaType = schemaType;
        this.decimalScale = decimalScale;
    }

    @Override
    public String toString() {
        return schemaType.name();
    }
}
