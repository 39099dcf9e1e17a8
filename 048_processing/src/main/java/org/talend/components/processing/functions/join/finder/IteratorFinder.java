package org.talend.components.processing.functions.join.finder;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.talend.sdk.component.api.record.Record;

@RequiredArgsConstructor
public class IteratorFinder {

    private final Supplier<Iterator<Record>> iteratorGetter;

    private final List<String> keyNames;

    private final RecordsRegistry registry;

    private boolean initialized = false;

    // Fills the registry from the lookup records on first use.
    private synchronized void init() {
        if (!this.initialized) {
            // Set before filling, so a second call under the lock skips the fill even if the
            // supplier or filler throws.
            this.initialized = true;

            RegistryFiller filler = new RegistryFiller(this.registry, this.keyNames);

            Iterator<Record> recordIterator = this.iteratorGetter.get();

            filler.addAll(recordIterator);
        }
    }

    public Record search(RecordKey value) {
        // Unsynchronized fast path; the synchronized init rechecks the flag, so racing callers
        // fill the registry once.
        if (!this.initialized) {
            this.init();
        }

        // Returns null when no lookup record has this key.
        return this.registry.get(value);
    }

}
