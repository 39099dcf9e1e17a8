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

    private volatile boolean initialized = false;

    // Fills the registry from the lookup records on first use.
    private synchronized void init() {
        if (!this.initialized) {
            RegistryFiller filler = new RegistryFiller(this.registry, this.keyNames);

            Iterator<Record> recordIterator = this.iteratorGetter.get();

            filler.addAll(recordIterator);

            // Set after filling, so a caller on the fast path never reads a half-filled registry.
            this.initialized = true;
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
