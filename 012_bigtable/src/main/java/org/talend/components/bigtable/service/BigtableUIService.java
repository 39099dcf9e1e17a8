/*
 * Serves the design-time UI with a connection health check, table-name suggestions and schema
 * discovery, each opening Bigtable clients through BigtableService for a single call. The health
 * check and the suggestions close their admin client with try-with-resources. Schema discovery
 * leaves opening and closing the client to BigtableService.getFamilyNamesList.
 */
package org.talend.components.bigtable.service;

import com.google.cloud.bigtable.admin.v2.BigtableTableAdminClient;

import java.util.List;
import java.util.stream.Collectors;

import org.talend.components.bigtable.dataset.BigtableDataset;
import org.talend.components.bigtable.datastore.BigtableDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

@Service
public class BigtableUIService {

    @Service
    private BigtableService bigtableService;

    @Service
    private I18nMessages i18n;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    /**
     * Any exception, whether from building the client, reading credentials or listing tables,
     * yields KO rather than propagating; the failure detail is not put in the status.
     */
    @HealthCheck("BIGTABLE_HEALTH_CHECK")
    public HealthCheckStatus checkConnection(@Option final BigtableDatastore datastore) {
        try (final BigtableTableAdminClient tableAdmin = bigtableService.getTableAdminClient(datastore)) {
            // listing the tables verifies that the connection works
            bigtableService.getTableNames(tableAdmin);
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.healthCheckOk());
        } catch (Exception e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckFailed());
        }
    }

    @Suggestions("TABLE_NAMES")
    public SuggestionValues getTableNames(@Option final BigtableDatastore datastore) {
        // Each table name serves as both the item id and its displayed label. Failures are not
        // caught and reach the caller.
        try (BigtableTableAdminClient tableAdminClient = bigtableService.getTableAdminClient(datastore)) {
            return new SuggestionValues(true, bigtableService
                    .getTableNames(tableAdminClient)
                    .stream()
                    .map(tableName -> new SuggestionValues.Item(tableName, tableName))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Entries come out as rowkey first, then one STRING entry per column family in the order the
     * admin API lists them; for example, families cf1 and cf2 give rowkey, cf1, cf2. No check is
     * made for a family already named rowkey.
     */
    @DiscoverSchema("BIGTABLE_COLUMN_FAMILIES")
    public Schema discoverSchema(final BigtableDataset dataset) {
        final Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        final List<String> columnFamilies = bigtableService.getFamilyNamesList(dataset);

        schemaBuilder.withEntry(recordBuilderFactory
                .newEntryBuilder()
                .withName("rowkey")
                .withType(Schema.Type.STRING)
                .build());
        columnFamilies.forEach(columnFamily -> schemaBuilder.withEntry(recordBuilderFactory
                .newEntryBuilder()
                .withName(columnFamily)
                .withType(Schema.Type.STRING)
                .build()));
        return schemaBuilder.build();
    }
}
