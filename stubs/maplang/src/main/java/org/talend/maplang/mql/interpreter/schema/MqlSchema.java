/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.schema;

import java.util.Collections;
import java.util.List;

/** The engine's own description of a value's shape, independent of the host's schema class. */
public interface MqlSchema {

    enum SchemaType {
        RECORD,
        ARRAY,
        MAP,
        CHOICE,
        ENUM,
        BYTES,
        DATETIME,
        DATE,
        TIME,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        DECIMAL,
        BOOLEAN,
        STRING;

        public boolean isChoice() {
            return this == CHOICE;
        }

        public boolean isNumeric() {
            return this == INTEGER || this == LONG || this == FLOAT || this == DOUBLE || this == DECIMAL;
        }
    }

    SchemaType getSchemaType();

    default List<MqlSchema> getChoiceTypes() {
        return Collections.emptyList();
    }

    /** The host schema (of the given class) this schema stands for, built on demand; null if none. */
    Object getSchema(Class<?> schemaClass);
}
