/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

/** Reads host schemas of class S for the engine. */
public interface SchemaContentProvider<S> {

    boolean isRecord(S schema);

    boolean isArray(S schema);

    boolean isChoice(S schema);

    boolean isEnum(S schema);

    boolean isPrimitive(S schema);

    boolean isMap(S schema);

    List<String> getFieldNames(S schema);

    S getFieldSchema(S schema, String name);

    int getFieldIndex(S schema, String name);

    String getOriginalFieldName(S schema, String fieldName);

    boolean isOptionalField(S schema, String name);

    S getElementType(S schema);

    int getNbrOfAlternatives(S schema);

    S getAlternativeSchema(S schema, int index);

    S getSymbolType(S schema);

    List<String> getSymbols(S schema);

    MqlSchema.SchemaType getPrimitiveType(S schema);

    int getDecimalScale(S schema);

    S clean(S schema, MqlSchemaKind kind);

    String getDsqlFieldName(S schema, String fieldName);

    String getRecordName(S schema, boolean strict);

    String getEnumName(S schema);

    S getMapEntrySchema(S schema);

    S getValueType(S schema);
}
