/*
 * Reads the rows of one Kudu table and turns each into a Talend Record, one per producer call.
 * init only creates the scanner-backed data source, and the first hasNext call opens the client,
 * checks the table, maps its schema and builds the scanner. next then walks the current row batch,
 * pulling further batches from the scanner as each runs out, and returns null once the scan is
 * finished. release closes the Kudu client through the data source.
 */
package org.talend.components.kudu.source;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;
import org.talend.components.kudu.service.I18n;
import org.talend.components.kudu.service.KuduAuthService;
import org.talend.components.kudu.service.KuduMappingService;
import org.talend.components.kudu.service.KuduService;
import org.talend.components.kudu.service.KuduToRecord;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Documentation("Apache Kudu Input.")
@RequiredArgsConstructor
public class KuduSource implements Serializable {
    
    private static final long serialVersionUID = 3941372305498190125L;

    private final KuduInputConfiguration configuration;
    
    private final KuduService service;
    
    private final KuduMappingService mappingService;
    
    private final KuduAuthService authService;
    
    private final KuduToRecord kuduToRecord;
    
    private final RecordBuilderFactory recordBuilder;
    
    private final I18n i18n;
    
    /**
     * Transient because it holds a live client and scanner; it is only created in init, which must
     * run before next.
     */
    private transient DataSource dataSource;

    @PostConstruct
    public void init() {
        log.info(i18n.infoInputInitializes());
        dataSource = new KuduScannerSource();
    }

    @Producer
    public Record next() {
        // The first hasNext call does the lazy table open; returning null tells the framework the
        // input is finished.
        if (dataSource.hasNext()) {
            return dataSource.next();
        }
        return null;
    }

    @PreDestroy
    public void release() throws Exception {
        // Stays null if init never ran, so there is nothing to close.
        if (dataSource != null) {
            dataSource.close();
        }
        log.info(i18n.infoInputReleases());
    }

    private interface DataSource extends AutoCloseable {

        boolean hasNext();

        Record next();

    }

    @NoArgsConstructor
    private final class KuduScannerSource implements DataSource {

        /**
         * Marks that opening was attempted, not that it succeeded.
         */
        private boolean init = false;

        private KuduClient client;

        private Schema schema;

        private org.apache.kudu.Schema kuduSchema;

        private KuduScanner scanner;

        private RowResultIterator results;

        /**
         * Empty means no projection was configured and every table column is mapped.
         */
        private final Set<String> allowedColumns = new HashSet<>();

        /**
         * Counts rows turned into records; only read through the generated getter.
         */
        @Getter
        private int total = 0;

        // Opens the table lazily and builds the scanner, restricted to the configured columns if any
        private void init() {

            // Set before any work so a failed open is not retried: later hasNext calls find a null
            // scanner or batch and report no more rows.
            init = true;

            String tableName = configuration.getDataset().getTableName();
            log.info(i18n.infoOpeningTable(tableName));

            // May be null or empty, in which case the whole table is scanned.
            List<String> columns = configuration.getDataset().getSchema();

            try {

                client = authService.newKuduClient(configuration.getDataset().getDatastore());

                if (!client.tableExists(tableName)) {
                    throw new ComponentException(i18n.exceptionTableNotExist(tableName));
                }

                KuduTable table = client.openTable(tableName);
                log.info(i18n.infoOpenedTable(tableName));

                // The Kudu schema drives the column order in next, while the Talend schema is what
                // kuduToRecord uses to type each value.
                kuduSchema = table.getSchema();
                schema = mappingService.toTalendSchema(table.getSchema());

                log.info(i18n.infoBuildingScanner(tableName));
                KuduScanner.KuduScannerBuilder builder = client.newScannerBuilder(table);

                // For example, columns [id, name] make the scanner fetch only those two and make
                // next skip every other table column.
                Optional.ofNullable(columns).filter(list -> !list.isEmpty()).ifPresent(list -> {
                    builder.setProjectedColumnNames(list);
                    allowedColumns.addAll(list);
                });

                scanner = builder.build();
                log.info(i18n.infoBuiltScanner(tableName));

                // Fetches the first batch eagerly; it may hold zero rows, which the loop in
                // hasNext handles.
                results = scanner.nextRows();
            } catch (KuduException e) {
                log.error(i18n.errorCantRetrieveRecords(), e);
                throw new ComponentException(i18n.errorCantRetrieveRecords(), e);
            }

        }

        @Override
        public boolean hasNext() {

            if (!init) {
                init();
            } else if (scanner == null || results == null) {
                return false;
            }

            try {
                // Skips empty batches: while the current batch has no rows left, the next one is
                // fetched, until a row is found or the scanner has no more rows.
                while (results != null && !results.hasNext()) {
                    if (!scanner.hasMoreRows()) {
                        return false;
                    }

                    results = scanner.nextRows();
                    log.info(i18n.infoScannerIteration(results.getNumRows(),
                            configuration.getDataset().getTableName()));
                }

                return results != null;

            } catch (KuduException e) {
                // Read errors in the middle of a scan are logged and fail the job.
                log.error(e.getMessage(), e);
                throw new ComponentException(i18n.errorCantRetrieveRecords(), e);
            }

        }

        @Override
        public Record next() {

            // Guards calls made without a true hasNext or after the scan has ended, returning null
            // instead of failing.
            if (!Optional.ofNullable(results).map(RowResultIterator::hasNext).orElse(false)) {
                return null;
            }

            RowResult next = results.next();
            total++;

            Record.Builder builder = recordBuilder.newRecordBuilder();

            // Walks the table schema in table order rather than the projection order, so the
            // record fields follow the table layout.
            for (ColumnSchema column : kuduSchema.getColumns()) {

                String columnName = column.getName();
                if (!allowedColumns.isEmpty() && !allowedColumns.contains(columnName)) {
                    continue;
                }

                kuduToRecord.addValue(columnName, schema, next, builder);
            }

            return builder.build();
        }

        @Override
        public void close() throws Exception {
            // The client is null when the open failed before it was created.
            if (client != null) {
                client.close();
            }
        }

    }
}
