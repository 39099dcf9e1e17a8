/*
 * Routes each Pinecone response record to the main or reject output according to the operation.
 * Fetch responses are unwrapped into one record per vector. Index stats responses are flattened
 * into one record per namespace. Upsert responses emit nothing and add their "upsertedCount" to
 * the runtime context entry UPSERTED_COUNT. Delete and update emit nothing, and any other
 * operation passes the record through unchanged.
 */
package org.talend.components.pinecone.service.response;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.pinecone.dataset.PineconeDataset.Operation;
import org.talend.components.pinecone.service.PineconeI18n;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Service
public class PineconeOutputBodyService extends BaseService {

    @Service
    private RecordBuilderFactory factory;

    @Service
    private PineconeI18n pineI18n;

    public void handleRecord(final Operation operation, final Record value,
            final RuntimeContextHolder context,
            final OutputEmitter<Record> delegate,
            final OutputEmitter<Record> reject) {
        if (operation == Operation.FETCH) {
            handleFetchRecord(value, delegate, reject);
        } else if (operation == Operation.GET_INDEX_STATS) {
            handleGetIndexStats(value, delegate, reject);
        } else if (operation == Operation.UPSERT) {
            handleUpsert(value, context);
        } else if (!withoutOutput(operation)) {
            delegate.emit(value);
        }
    }

    private static boolean withoutOutput(final Operation operation) {
        return operation == Operation.DELETE || operation == Operation.UPDATE;
    }

    /**
     * Keeps a running total across calls. For example, a stored 5 plus a response upsertedCount of
     * 3 stores 8. With a null context the count is dropped.
     */
    private void handleUpsert(final Record value, final RuntimeContextHolder context) {
        if (context == null) {
            return;
        }
        final Object currentValue = context.get("UPSERTED_COUNT");
        final long newValue;
        // An absent or non-Long stored value makes this response's count the new total.
        if (currentValue instanceof Long) {
            newValue = ((Long) currentValue).longValue() + value.getLong("upsertedCount");
        } else {
            newValue = value.getLong("upsertedCount");
        }
        context.set("UPSERTED_COUNT", newValue);
    }

    private void handleGetIndexStats(final Record value,
            final OutputEmitter<Record> delegate,
            final OutputEmitter<Record> reject) {
        final Schema schema = value.getSchema();
        // a record without namespaces field is not an index stats response
        if (schema.getEntry("namespaces") == null) {
            log.debug("Index without namespaces, might be an error record, return raw pinecone record.");
            reject.emit(value);
            return;
        }
        // {
        //    "namespaces": { "ns": {...} },
        //    "dimension": 1024,
        //    "indexFullness": 0,
        //    "totalVectorCount": 100001
        // }
        final Record namespaces = value.getRecord("namespaces");
        final Schema namespacesSchema = namespaces.getSchema();
        // An empty namespaces object sends a single record to reject, holding only the index-level
        // fields and no namespace or vectorCount.
        if (namespacesSchema.getEntries().isEmpty()) {
            log.debug("Index without namespaces, return raw pinecone record.");
            reject.emit(newIndexStatRecord(factory.newRecordBuilder(), value));
            return;
        }
        // For example, namespaces {"a":{"vectorCount":10},"b":{"vectorCount":5}} emit two records,
        // (a, 10) and (b, 5), each repeating indexFullness, dimension and totalVectorCount.
        for (Schema.Entry namespace : namespacesSchema.getEntries()) {
            final Record originalRecord = namespaces.getRecord(namespace.getName());
            final Record.Builder builder = factory.newRecordBuilder()
                    .withString("namespace", namespace.getName())
                    .withLong("vectorCount", originalRecord.getLong("vectorCount"));
            final Record namespaceRecord = newIndexStatRecord(builder, value);
            delegate.emit(namespaceRecord);
        }
    }

    /**
     * Appends the index-level fields to whatever the builder already holds, so the same code
     * serves per-namespace and namespace-less records.
     */
    private Record newIndexStatRecord(final Record.Builder builder, final Record value) {
        return builder
                .withDouble("indexFullness", value.getDouble("indexFullness"))
                .withInt("dimension",  value.getInt("dimension"))
                .withLong("totalVectorCount", value.getLong("totalVectorCount"))
                .build();
    }

    private void handleFetchRecord(final Record value,
                                   final OutputEmitter<Record> delegate,
                                   final OutputEmitter<Record> reject) {
        // In a fetch response "vectors" is a record keyed by vector id, and a missing value sends
        // the raw response to reject.
        final Record valueRecord = value.getRecord("vectors");
        if (valueRecord == null) {
            reject.emit(value);
            return;
        }
        final List<Schema.Entry> entries = valueRecord.getSchema().getEntries();
        // Only RECORD-typed entries are kept, and each vector record is emitted unchanged.
        final List<Record> collect = entries.stream()
                .filter(e -> e.getType() == Schema.Type.RECORD)
                .map(Schema.Entry::getName)
                .map(valueRecord::getRecord)
                .collect(Collectors.toList());
        log.debug("Fetched {} records", collect.size());
        for (Record output : collect) {
            delegate.emit(output);
        }
    }
}
