// Stand-in for the component framework's RecordBuilderFactory implementation.
package org.talend.sdk.component.runtime.record;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class RecordBuilderFactoryImpl implements RecordBuilderFactory {

    private final String plugin;

    public RecordBuilderFactoryImpl(final String plugin) {
        this.plugin = plugin;
    }

    @Override
    public Record.Builder newRecordBuilder() {
        return new RecordImpl.BuilderImpl();
    }

    @Override
    public Record.Builder newRecordBuilder(final Schema schema) {
        return new RecordImpl.BuilderImpl(schema);
    }

    @Override
    public Record.Builder newRecordBuilder(final Schema schema, final Record record) {
        return record.withNewSchema(schema);
    }

    @Override
    public Schema.Builder newSchemaBuilder(final Schema.Type type) {
        return new SchemaImpl.BuilderImpl(type);
    }

    @Override
    public Schema.Builder newSchemaBuilder(final Schema schema) {
        return schema.toBuilder();
    }

    @Override
    public Schema.Entry.Builder newEntryBuilder() {
        return new SchemaImpl.EntryBuilderImpl();
    }

    @Override
    public Schema.Entry.Builder newEntryBuilder(final Schema.Entry model) {
        return model.toBuilder();
    }

    @Override
    public String toString() {
        return "RecordBuilderFactory(" + plugin + ")";
    }
}
