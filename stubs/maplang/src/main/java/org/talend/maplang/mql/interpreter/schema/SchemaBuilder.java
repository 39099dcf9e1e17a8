/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;

/** Builds host schemas of class S from the engine's schemas. */
public interface SchemaBuilder<S> {

    RecordSchemaBuilder<S> record(String name);

    ArraySchemaBuilder<S> array();

    ChoiceSchemaBuilder<S> choice();

    EnumSchemaBuilder<S> enumeration(String name);

    S primitive(PrimitiveMqlSchema primitiveMqlSchema);

    MapSchemaBuilder<S> map();

    interface RecordSchemaBuilder<S> {

        RecordSchemaBuilder<S> field(int index, String name, String originalName, S schema, boolean optional);

        S build();
    }

    interface ArraySchemaBuilder<S> {

        ArraySchemaBuilder<S> items(S schema);

        S build();
    }

    interface ChoiceSchemaBuilder<S> {

        ChoiceSchemaBuilder<S> addType(S schema);

        S build();
    }

    interface EnumSchemaBuilder<S> {

        EnumSchemaBuilder<S> symbolType(S schema);

        EnumSchemaBuilder<S> symbol(String symbol);

        S build();
    }

    interface MapSchemaBuilder<S> {

        MapSchemaBuilder<S> values(S schema);

        S build();
    }
}
