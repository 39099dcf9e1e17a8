/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/** Lets the engine build the host's values (records, lists) for its results. */
public interface MqlDatumBuilder {

    MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context);

    ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context);

    RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context);

    interface RecordDatumBuilder {

        RecordDatumBuilder addField(String name, MqlDatum datum, MqlSchemaField mqlSchemaField);

        MqlDatum build();
    }

    interface ArrayMapDatumBuilder {

        ArrayMapDatumBuilder addItem(MqlDatum item);

        ArrayMapDatumBuilder addAllItems(MqlDatum items);

        MqlDatum build();
    }
}
