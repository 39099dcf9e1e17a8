/*
 * Static helpers behind Join. They create the function, derive the ordered list of source key
 * names, and assemble the lookup function that wraps a list of key values in a RecordKey and
 * passes it to a finder built over the lookup input's records.
 */
package org.talend.components.processing.functions.join;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.talend.components.processing.functions.join.finder.FinderBuilder;
import org.talend.components.processing.functions.join.finder.RecordKey;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.source.ProducerFinder;

public class JoinBuilder {

    public static Join build(final JoinConfiguration config, final ProducerFinder inputFinder) {
        return new Join(config, inputFinder);
    }

    /**
     * A null configuration or a null field array gives an empty list, so Join reads no key values;
     * otherwise the array is copied into a list in the same order.
     */
    static List<String> joinSourceKeys(final JoinConfiguration config) {
        if (config == null || config.getFieldsToProcess() == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(config.getFieldsToProcess()).collect(Collectors.toList());
    }

    static Function<List<String>, Record> recordFinderFunction(
            final JoinConfiguration config,
            final ProducerFinder producerFinder) {
        // A Supplier is used so that the lookup iterator is not opened here; each get call builds
        // a new LookupDatasetConfiguration and asks the producer finder again.
        Supplier<Iterator<Record>> records = () -> new LookupDatasetConfiguration(config.getLookupConfiguration())
                .buildIterator(producerFinder);
        Function<RecordKey, Record> recordFinder = new FinderBuilder(records).buildFinder(config);
        // Wrapping the whole list in a RecordKey lets the finder treat the key values as a single
        // key.
        return keyFields -> recordFinder.apply(new RecordKey(keyFields));
    }
}
