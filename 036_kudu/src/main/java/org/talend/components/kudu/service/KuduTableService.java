/*
 * Opens the target table, or creates it from a record schema when the configuration allows it.
 * openOrCreateTable returns an existing table as is, and returns null when the table is missing
 * and creation is off. Otherwise it builds the columns with the key columns first, sets
 * partitioning and replicas from the configuration and creates the table. column maps record types
 * through CREATED_TYPES, which holds ten pairs, the most that Map.of accepts. Kudu errors are
 * rethrown as ComponentException.
 */
package org.talend.components.kudu.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduTable;
import org.talend.components.kudu.output.KuduOutputConfiguration;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;

/**
 * Opens the output table, or creates it from a record schema when the configuration asks for it.
 */
@Slf4j
@Service
public class KuduTableService {

    /**
     * Column type of a created table by record type: decimals and nested records go to STRING (exact text, JSON),
     * the pairs {@link RecordToKuduRow} writes.
     */
    private static final Map<Schema.Type, Type> CREATED_TYPES = Map.of(Schema.Type.STRING, Type.STRING, Schema.Type.INT,
            Type.INT32, Schema.Type.LONG, Type.INT64, Schema.Type.FLOAT, Type.FLOAT, Schema.Type.DOUBLE, Type.DOUBLE,
            Schema.Type.BOOLEAN, Type.BOOL, Schema.Type.BYTES, Type.BINARY, Schema.Type.DATETIME, Type.UNIXTIME_MICROS,
            Schema.Type.DECIMAL, Type.STRING, Schema.Type.RECORD, Type.STRING);

    /**
     * Supplies the log and error messages.
     */
    @Service
    private I18n i18n;

    /** The table, or null when it does not exist and is not to be created. */
    public KuduTable openOrCreateTable(final KuduClient client, final KuduOutputConfiguration configuration,
            final String tableName, final Schema schema) {
        try {
            log.info(i18n.infoOpeningTable(tableName));
            // An existing table is opened without comparing its columns to the record schema.
            if (client.tableExists(tableName)) {
                return client.openTable(tableName);
            }
            // With creation off, a missing table is only logged as a warning, and the null result
            // is left to the caller.
            if (!configuration.isCreateTableIfNotExists()) {
                log.warn(i18n.exceptionTableNotExist(tableName));
                return null;
            }
            // With no key columns configured, the first record field becomes the key. For fields
            // (id, name, age), that gives [id].
            final List<String> keys = configuration.getKeyColumns() == null || configuration.getKeyColumns().isEmpty()
                    ? List.of(schema.getEntries().get(0).getName())
                    : configuration.getKeyColumns();
            // key columns come first in a Kudu schema
            final List<ColumnSchema> columns = new ArrayList<>();
            // Key columns keep the configured order. A name that is not a record field stops the
            // creation.
            for (String key : keys) {
                final Schema.Entry entry = schema.getEntry(key);
                if (entry == null) {
                    throw new ComponentException("Key column " + key + " is no field of the records.");
                }
                // Key columns are created non-nullable.
                columns.add(column(entry, true));
            }
            // The other fields follow in record order. With key [id] and fields id, name, age, the
            // columns are id, name, age.
            schema.getEntries().stream().filter(e -> !keys.contains(e.getName())).forEach(e -> columns.add(column(e, false)));
            final CreateTableOptions options = new CreateTableOptions();
            // For example, 4 buckets hash the keys into 4 partitions. A value of 0 or 1 gives
            // range partitioning on the keys with no split rows.
            if (configuration.getHashBuckets() >= 2) {
                options.addHashPartitions(keys, configuration.getHashBuckets());
            } else {
                options.setRangePartitionColumns(keys);
            }
            // The replica count is set only when positive; otherwise the cluster's default
            // applies.
            if (configuration.getNumReplicas() > 0) {
                options.setNumReplicas(configuration.getNumReplicas());
            }
            return client.createTable(tableName, new org.apache.kudu.Schema(columns), options);
        } catch (KuduException e) {
            // Keeps the Kudu exception as the cause and its message as the text.
            throw new ComponentException(e.getMessage(), e);
        }
    }

    private ColumnSchema column(final Schema.Entry entry, final boolean key) {
        // For example, DECIMAL becomes a STRING column. A record type not in the map raises a
        // ComponentException naming that type.
        final Type type = CREATED_TYPES.get(entry.getType());
        if (type == null) {
            throw new ComponentException(i18n.errorCantConvertRecordToKudu(entry.getType().toString(), "column"));
        }
        // Key columns are non-nullable and all other columns are nullable, so a record with
        // missing values can still be written.
        return new ColumnSchema.ColumnSchemaBuilder(entry.getName(), type).key(key).nullable(!key).build();
    }
}
