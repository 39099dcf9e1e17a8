package org.talend.components.kudu.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.Bytes;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RowError;
import org.apache.kudu.client.SessionConfiguration;
import org.talend.components.kudu.output.KuduOutputConfiguration.OutputAction;
import org.talend.components.kudu.service.I18n;
import org.talend.components.kudu.service.KuduAuthService;
import org.talend.components.kudu.service.KuduService;
import org.talend.components.kudu.service.KuduTableService;
import org.talend.components.kudu.service.RecordToKuduRow;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema.Entry;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "KuduOutput")
@Processor(name = "Output")
@Documentation("Inserts, updates, or deletes rows in an Apache Kudu table.")
@RequiredArgsConstructor
@Slf4j
public class KuduOutput implements Serializable {

    private static final long serialVersionUID = -5634657086568285171L;

    private final KuduOutputConfiguration configuration;

    private final KuduService service;

    private final KuduTableService tableService;

    private final KuduAuthService authService;

    private final I18n i18n;

    private final RecordToKuduRow recordToKudu;

    // Kudu objects
    private transient KuduClient kuduClient;

    @PostConstruct
    public void init() {
        // The client is transient, so it is rebuilt after deserialization by this lifecycle hook
        // rather than serialized with the processor.
        kuduClient = authService.newKuduClient(configuration.getDataset().getDatastore());
    }

    /**
     * Turns every record of the group into an {@link Operation} applied to a single {@link KuduSession}.
     * The operations are written when the session is closed; rejected rows are logged afterwards.
     */
    @AfterGroup
    public void afterGroup(final Collection<Record> input) {

        // A null or empty group is skipped before any table is opened or session created.
        if (input == null || input.isEmpty()) {
            return;
        }
        // A private copy is taken so it can be cleared on success while the finally block still
        // sees it on failure.
        List<Record> records = new ArrayList<>(input);

        String tableName = configuration.getDataset().getTableName();
        // The table may be created from the first record's schema, so every record in the group is
        // assumed to share that schema.
        KuduTable table = tableService.openOrCreateTable(kuduClient, configuration, tableName, records.get(0).getSchema());
        if (table == null) {
            log.warn(i18n.warnTableWasntOpen(tableName, String.valueOf(records.size())));
            return;
        }
        // done once here to avoid unnecessary processing for the same value
        Schema kuduSchema = table.getSchema();

        final KuduSession session = kuduClient.newSession();
        // set the flush mode
        session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
        try {
            // map each operation to its record to identify rejected rows
            Map<Operation, Record> operations = new HashMap<>();
            for (Record rec : records) {
                Operation operation = newOperation(table, configuration.getOutputAction());
                // Keyed by the operation instance, so the rejected row reported by the session can
                // be traced back to its source record.
                operations.put(operation, rec);
                PartialRow row = operation.getRow();
                for (Entry entry : rec.getSchema().getEntries()) {
                    org.talend.sdk.component.api.record.Schema.Type tckType = entry.getType();
                    // Each record entry must name an existing column of the Kudu table; the
                    // column's Kudu type drives the value conversion.
                    org.apache.kudu.Type kuduType = kuduSchema.getColumn(entry.getName()).getType();
                    recordToKudu.addValue(entry.getName(), tckType, kuduType, rec, row);
                }
                session.apply(operation);
            }
            // clear the list so that only unprocessed records are reported below
            records.clear();
            // Closing the session flushes the background-buffered operations; row errors are only
            // complete after this call.
            session.close();
            // handle the processed rows
            handleProcessedRows(session, operations);
        } catch (KuduException e) {
            // Kudu failures are rethrown as component exceptions; the finally block still logs any
            // records not yet applied.
            throw new ComponentException(e.getMessage(), e);
        } finally {
            // handle possible residual items due to exceptions
            records.forEach(it -> log.warn(i18n.warnRecordDuringTheRelease(Objects.toString(it))));
        }
    }

    private void handleProcessedRows(final KuduSession session, final Map<Operation, Record> operations)
            throws KuduException {
        // Row errors are only collected when the session reports pending errors.
        if (session.countPendingErrors() != 0) {
            // collect the errors pending in the session, including those from background flushes
            for (RowError rowError : session.getPendingErrors().getRowErrors()) {
                if (rowError != null) {
                    Operation operation = rowError.getOperation();
                    Record rec = operations.remove(operation);
                    // A rejected operation that was never mapped cannot be matched to a record, so
                    // only its encoded primary key is logged.
                    if (rec == null) {
                        // we should never be here!
                        String keyValue = Bytes.pretty(operation.getRow().encodePrimaryKey());
                        log.error(i18n.errorCantIdentifyRejectedRecord(keyValue));
                    } else {
                        log.error(i18n.errorRejectedRow(Objects.toString(rec)));
                    }
                }
            }
        }
    }

    // choose operation based on operation configuration
    private Operation newOperation(final KuduTable table, final OutputAction action) {
        // Only INSERT is handled; any other action fails the whole group before anything is
        // applied.
        switch (action) {
        case INSERT:
            return table.newInsert();
        default:
            throw new ComponentException(i18n.exceptionIncorrectOutputAction(Objects.toString(action)));
        }
    }

    /**
     * The client opened in init is closed here; the null check covers a failed or skipped init.
     */
    @PreDestroy
    public void release() throws KuduException {
        if (kuduClient != null) {
            kuduClient.close();
        }
    }
}
