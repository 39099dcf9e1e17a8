/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.json.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/** Reads and builds JSON values (JsonRecord, JsonArray, scalars) for the engine. */
public class JsonDatumConfig implements DatumConfig, DatumAdapter, MqlDatumBuilder {

    @Override
    public DatumAdapter getDatumAdapter() {
        return this;
    }

    @Override
    public MqlDatumBuilder getMqlDatumBuilder() {
        return this;
    }

    @Override
    public boolean hasSchema(final Object value) {
        return false;
    }

    @Override
    public <S> S getSchema(final Object value, final Class<S> schemaClass) {
        return null;
    }

    @Override
    public boolean hasMqlSchema(final Object value) {
        return value instanceof JsonRecord || value instanceof JsonArray;
    }

    @Override
    public MqlSchema getMqlSchema(final Object value) {
        return JsonValueUtil.schemaOf(value, true);
    }

    @Override
    public boolean isRecord(final Object value) {
        return value instanceof JsonRecord;
    }

    @Override
    public Object getRecordFieldValue(final Object value, final String fieldName) {
        if (value instanceof JsonRecord && ((JsonRecord) value).hasField(fieldName)) {
            return ((JsonRecord) value).get(fieldName);
        }
        throw new MqlUnknownPathException(fieldName);
    }

    @Override
    public boolean isArray(final Object value) {
        return value instanceof JsonArray;
    }

    @Override
    public boolean isEmptyArray(final Object value) {
        return getArrayAsList(value).isEmpty();
    }

    @Override
    public List<?> getArrayAsList(final Object array) {
        if (array instanceof JsonArray) {
            return ((JsonArray) array).getItems();
        }
        throw new MqlDatumException(String.valueOf(array));
    }

    @Override
    public int getArraySize(final Object value) {
        return getArrayAsList(value).size();
    }

    @Override
    public Object adaptToMql(final Object value, final MqlSchema mqlSchema, final boolean strict) {
        return value;
    }

    @Override
    public Object adaptFromMql(final Object value, final MqlSchema mqlSchema, final boolean strict) {
        return value;
    }

    @Override
    public Object getMapEntries(final Object value, final ArrayMqlSchema arrayMqlSchema) {
        throw new MqlDatumException("maps are not supported");
    }

    @Override
    public Object getMapValue(final Object value, final String key) {
        throw new MqlDatumException("maps are not supported");
    }

    @Override
    public boolean isMap(final Object value) {
        return false;
    }

    @Override
    public Object getMatchedAlternativeValue(final ChoiceMqlSchema choiceMqlSchema, final int index, final Object value) {
        return value;
    }

    @Override
    public int resolveChoice(final ChoiceMqlSchema choiceMqlSchema, final Object value) {
        return 0;
    }

    @Override
    public MqlDatum newSingleDatum(final Object value, final MqlSchema mqlSchema, final MqlInterpreterContext context) {
        return new SingleMqlDatum(context, value, mqlSchema);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(final ArrayMqlSchema mqlSchema, final MqlInterpreterContext context) {
        final List<Object> items = new ArrayList<>();
        return new ArrayMapDatumBuilder() {

            @Override
            public ArrayMapDatumBuilder addItem(final MqlDatum item) {
                items.add(item.getValue());
                return this;
            }

            @Override
            public ArrayMapDatumBuilder addAllItems(final MqlDatum all) {
                items.addAll(getArrayAsList(all.getValue()));
                return this;
            }

            @Override
            public MqlDatum build() {
                return new SingleMqlDatum(context, new JsonArray(items, mqlSchema), mqlSchema);
            }
        };
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(final RecordMqlSchema mqlSchema, final MqlInterpreterContext context) {
        final Map<String, Object> fields = new LinkedHashMap<>();
        return new RecordDatumBuilder() {

            @Override
            public RecordDatumBuilder addField(final String name, final MqlDatum datum, final MqlSchemaField field) {
                if (!MissingDatum.isMissingDatum(datum)) {
                    fields.put(name, datum.getValue());
                }
                return this;
            }

            @Override
            public MqlDatum build() {
                return new SingleMqlDatum(context, new JsonRecord(fields, mqlSchema), mqlSchema);
            }
        };
    }
}
