package org.talend.components.kudu.service;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.talend.components.kudu.datastore.KuduDatastore;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;

/**
 * Metadata look-ups for the UI actions; each opens its own client and closes it.
 */
@Service
public class KuduService {

    @Service
    private KuduAuthService authService;

    @Service
    private I18n i18n;

    /** The table's schema, or empty when the table does not exist. */
    public Optional<Schema> fetchKuduSchema(final KuduDatastore datastore, final String tableName) {
        // A new client is opened per call and closed on return.
        try (KuduClient client = authService.newKuduClient(datastore)) {
            // A missing table is not an error and gives empty.
            if (!client.tableExists(tableName)) {
                return Optional.empty();
            }
            return Optional.of(client.openTable(tableName).getSchema());
        } catch (KuduException e) {
            // The Kudu failure is kept as the cause under a localized message.
            throw new ComponentException(i18n.errorCantConnect(), e);
        }
    }

    public List<String> fetchTableNames(final KuduDatastore datastore) {
        try (KuduClient client = authService.newKuduClient(datastore)) {
            // Names every table on the cluster.
            return client.getTablesList().getTablesList();
        } catch (KuduException e) {
            throw new ComponentException(i18n.errorCantConnect(), e);
        }
    }

    /** Column names in table order; none when the table does not exist. */
    public List<String> fetchColumnNames(final KuduDatastore datastore, final String tableName) {
        // Returns an empty list for a missing table, so suggestions stay empty.
        return fetchKuduSchema(datastore, tableName)
                .map(schema -> schema.getColumns().stream().map(ColumnSchema::getName).collect(Collectors.toList()))
                .orElseGet(List::of);
    }
}
