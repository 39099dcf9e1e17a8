/*
 * Gives the MQL interpreter the Talend Schema class, a schema builder and a schema content
 * provider, all bound to one RecordBuilderFactory.
 */
package org.talend.components.tckdsl.interpreter.schema;

import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckSchemaConfig implements SchemaConfig<Schema> {

    private TckSchemaContentProvider schemaContentProvider;
    
    private RecordBuilderFactory recordBuilderFactory;

    public TckSchemaConfig(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Override
    public Class<Schema> getSchemaClass() {
        return Schema.class;
    }

    @Override
    public SchemaBuilder<Schema> getSchemaBuilder() {
        // A new builder on each call; it holds only the factory, so nothing leaks between callers.
        return new TckSchemaBuilder(recordBuilderFactory);
    }
    
    @Override
    public SchemaContentProvider<Schema> getSchemaContentProvider() {
        // The content provider is created once and reused, which keeps its generated record names
        // stable across calls on this config.
        if (schemaContentProvider == null) {
            schemaContentProvider = new TckSchemaContentProvider(recordBuilderFactory);
        }
        return schemaContentProvider;
    }

}
