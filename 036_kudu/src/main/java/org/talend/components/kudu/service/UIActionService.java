/*
 * Serves the Kudu component's UI actions: schema discovery for a dataset, suggestion lists of
 * table and column names, and a connection health check. Each action id constant is the key under
 * which its annotated method is registered. The methods keep no state of their own. They delegate
 * Kudu access to the injected KuduService and KuduAuthService and turn the results into
 * component-kit types. KuduMappingService and RecordBuilderFactory are used only for schema
 * discovery.
 */
package org.talend.components.kudu.service;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.talend.components.kudu.dataset.KuduDataset;
import org.talend.components.kudu.datastore.KuduDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

/**
 * Implement all UI actions to help user chose the different destination field (tables, columns..)
 */
@Slf4j
@Service
public class UIActionService extends BaseService {

    public static final String GUESS_SCHEMA = "KUDU_DISCOVER_SCHEMA";

    public static final String ACTION_FETCH_TABLE_NAMES = "ACTION_FETCH_TABLE_NAMES";

    public static final String ACTION_FETCH_COLUMN_NAMES = "ACTION_FETCH_COLUMN_NAMES";

    public static final String HEALTH_CHECK_KUDU_DATASTORE = "HEALTH_CHECK_KUDU_DATASTORE";

    @Service
    private I18n i18n;

    @Service
    private KuduService kuduService;

    @Service
    private KuduAuthService authService;

    @Service
    private KuduMappingService mappingService;

    @Service
    private RecordBuilderFactory factory;

    /**
     * When no Kudu schema comes back, it falls back to an empty RECORD schema, so discovery yields
     * an empty schema instead of an error.
     */
    @DiscoverSchema(GUESS_SCHEMA)
    public Schema guessSchema(KuduDataset dataset) {
        KuduDatastore datastore = dataset.getDatastore();
        String tableName = dataset.getTableName();

        return kuduService.fetchKuduSchema(datastore, tableName)
                .map(mappingService::toTalendSchema)
                .orElseGet(() -> factory.newSchemaBuilder(Schema.Type.RECORD).build());
    }

    /**
     * Each table name serves as both item id and label. Marking the result cacheable lets the UI
     * reuse the list instead of calling again.
     */
    @Suggestions(ACTION_FETCH_TABLE_NAMES)
    public SuggestionValues fetchTableNames(KuduDatastore datastore) {
        List<String> tableNames = kuduService.fetchTableNames(datastore);
        List<SuggestionValues.Item> items =
            tableNames.stream().map(name -> new SuggestionValues.Item(name, name)).collect(Collectors.toList());
        SuggestionValues result = new SuggestionValues();
        result.setCacheable(true);
        result.setItems(items);
        return result;
    }

    /**
     * Same shape as fetchTableNames, limited to the columns of one table.
     */
    @Suggestions(ACTION_FETCH_COLUMN_NAMES)
    public SuggestionValues fetchColumnNames(KuduDatastore datastore, String tableName) {
        List<String> columnNames = kuduService.fetchColumnNames(datastore, tableName);
        List<SuggestionValues.Item> items =
            columnNames.stream().map(name -> new SuggestionValues.Item(name, name)).collect(Collectors.toList());
        SuggestionValues result = new SuggestionValues();
        result.setCacheable(true);
        result.setItems(items);
        return result;
    }

    /**
     * Null or empty master addresses give KO without any connection attempt.
     */
    @HealthCheck(HEALTH_CHECK_KUDU_DATASTORE)
    public HealthCheckStatus checkConnection(@Option final KuduDatastore datastore) {

        if (datastore.getMasterAddresses() != null && !datastore.getMasterAddresses().isEmpty()) {
            // Try-with-resources closes the client on every path. A KuduException thrown inside
            // the try, including one thrown while closing, is logged and turned into KO.
            try (KuduClient kuduClient = authService.newKuduClient(datastore)) {
                // lightweight call to verify the connection
                kuduClient.listTabletServers();

            } catch (KuduException e) {
                log.error(e.getMessage(), e);
                return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.errorCantConnect());
            }
            // Reached only when both the server listing and the client close succeeded.
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.okConnection());
        } else {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.errorMasterAddressesEmpty());
        }
    }
}
