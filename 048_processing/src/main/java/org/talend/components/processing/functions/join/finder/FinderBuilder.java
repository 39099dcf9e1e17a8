/*
 * Builds the key-to-record lookup used by the join. It picks a registry by the configured registry
 * type's name and wraps it in an IteratorFinder over the lookup records and join keys. That finder
 * fills the registry on the first search and answers every later search from it.
 */
package org.talend.components.processing.functions.join.finder;

import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.talend.components.processing.functions.join.JoinConfiguration;
import org.talend.components.processing.functions.join.finder.registries.RegistryManager;
import org.talend.sdk.component.api.record.Record;

@RequiredArgsConstructor
public class FinderBuilder {

    private final Supplier<Iterator<Record>> lookupRecordsSupplier;

    public Function<RecordKey, Record> buildFinder(final JoinConfiguration configuration) {
        RecordsRegistry recordsRegistry = RegistryManager.find(configuration.getRegistryType().name());

        IteratorFinder finder = new IteratorFinder(this.lookupRecordsSupplier, configuration.getJoinKeys(),
                recordsRegistry);

        return finder::search;
    }
}
