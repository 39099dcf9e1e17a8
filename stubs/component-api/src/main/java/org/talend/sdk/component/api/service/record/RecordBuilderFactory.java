// Stand-in for the component framework's RecordBuilderFactory: only the members the connectors call.
package org.talend.sdk.component.api.service.record;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public interface RecordBuilderFactory {

    Record.Builder newRecordBuilder();

    Record.Builder newRecordBuilder(Schema schema);

    /** A builder of the given schema, holding the values of the record. */
    Record.Builder newRecordBuilder(Schema schema, Record record);

    Schema.Builder newSchemaBuilder(Schema.Type type);

    Schema.Builder newSchemaBuilder(Schema schema);

    Schema.Entry.Builder newEntryBuilder();

    Schema.Entry.Builder newEntryBuilder(Schema.Entry model);
}
