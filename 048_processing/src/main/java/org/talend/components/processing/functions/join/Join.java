/*
 * Joins each incoming record with one lookup record. It reads the values of the source key fields
 * from the record builder, fetches the lookup record that matches those values, and hands both to
 * a joiner that writes the lookup data into the builder. The finder and the joiner are built on
 * first use and then cached; because they are transient, a deserialized instance rebuilds them on
 * its next call.
 */
package org.talend.components.processing.functions.join;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.talend.components.processing.functions.GenericFunction;
import org.talend.components.processing.functions.join.joiner.JoinerManager;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.source.ProducerFinder;

public class Join implements GenericFunction {

    private final JoinConfiguration config;
    private final ProducerFinder producerFinder;
    /**
     * Source key field names, fixed at construction from fieldsToProcess; empty when the
     * configuration or its fields are null.
     */
    private final List<String> keyFieldName;
    private transient Function<List<String>, Record> lookupRecordFinder;
    private transient BiConsumer<RecordBuilder, Record> joinFunction;

    public Join(JoinConfiguration config, ProducerFinder producerFinder) {
        this.config = config;
        this.producerFinder = producerFinder;
        this.keyFieldName = JoinBuilder.joinSourceKeys(this.config);
    }

    @Override
    public void transform(ExecutionContext context, RecordBuilder recordBuilder) {
        // Keeps the order of keyFieldName, so keys [id, country] give [value of id, value of
        // country], matching the order the finder is built with.
        List<String> mainKeysValues = keyFieldName
                .stream()
                .map(recordBuilder::getValue)
                .collect(Collectors.toList());
        Record lookupRecord = getLookupRecordFinder().apply(mainKeysValues);
        getJoinFunction().accept(recordBuilder, lookupRecord);
    }

    /**
     * Synchronized so that concurrent first calls build the lookup finder only once; later calls
     * return the cached function.
     */
    private synchronized Function<List<String>, Record> getLookupRecordFinder() {
        if (lookupRecordFinder == null) {
            lookupRecordFinder = JoinBuilder.recordFinderFunction(config, producerFinder);
        }
        return lookupRecordFinder;
    }

    /**
     * Same lazy, synchronized caching as the finder, applied to the joiner built from the
     * configuration.
     */
    private synchronized BiConsumer<RecordBuilder, Record> getJoinFunction() {
        if (this.joinFunction == null) {
            joinFunction = JoinerManager.buildJoiner(config);
        }
        return this.joinFunction;
    }

}
