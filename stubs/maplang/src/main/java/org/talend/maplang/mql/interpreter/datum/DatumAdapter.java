/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.datum;

import java.util.List;

import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** Lets the engine read the host's values (records, lists, scalars). */
public interface DatumAdapter {

    boolean hasSchema(Object value);

    <S> S getSchema(Object value, Class<S> schemaClass);

    boolean hasMqlSchema(Object value);

    MqlSchema getMqlSchema(Object value);

    boolean isRecord(Object value);

    Object getRecordFieldValue(Object value, String fieldName) throws MqlDatumException;

    boolean isArray(Object value);

    boolean isEmptyArray(Object value);

    List<?> getArrayAsList(Object array) throws MqlDatumException;

    int getArraySize(Object value);

    Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    default Object adaptFromMql(final Object value, final MqlSchema mqlSchema) throws MqlDatumException {
        return adaptFromMql(value, mqlSchema, false);
    }

    Object getMapEntries(Object value, ArrayMqlSchema arrayMqlSchema);

    Object getMapValue(Object value, String key) throws MqlDatumException;

    boolean isMap(Object value);

    Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int index, Object value);

    int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value);
}
