/*
 * Builds the discovery schema for the dataset named CyberarkCCPDataset: a record with a single
 * string field "secret". The dataset argument is never read, so every configuration gets the same
 * schema.
 */
package org.talend.components.cyberark.service;

import org.talend.components.cyberark.dataset.CyberarkRestDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

@Service
public class CyberarkServices {

    /**
     * Referenced by the DiscoverSchema annotation below, so schema discovery binds to this dataset
     * name.
     */
    public static final String CYBERARK_DATASET_NAME = "CyberarkCCPDataset";

    public static final String SECRET_AFTER_VARIABLE_KEY = "SECRET";

    /**
     * Injected by the framework; discoverSchema uses it for both schema and entry builders.
     */
    @Service
    private RecordBuilderFactory recordBuilderFactory;

    @DiscoverSchema(CYBERARK_DATASET_NAME)
    public Schema discoverSchema(@Option final CyberarkRestDataset ignoredDataset) {
        final Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        // The "secret" entry is the record's only field.
        schemaBuilder.withEntry(
                recordBuilderFactory.newEntryBuilder().withName("secret").withType(Schema.Type.STRING).build());
        return schemaBuilder.build();
    }
}
