package org.talend.components.processing.functions;

import java.io.Serializable;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * This Interface is supposed to be used on Record implementation that uses the builder pattern at the end.
 */
public interface GenericFunction extends Serializable {

    /**
     * this method will apply the transformations of this function on the given record
     */
    void transform(ExecutionContext executionContext, RecordBuilder recordBuilder);

    /**
     * Carries per-processor state shared across records; the dictionary is loaded at most once.
     */
    @RequiredArgsConstructor
    class ExecutionContext implements AutoCloseable {

        private final Supplier<? extends DictionarySnapshot> dictionaryGetter;

        private DictionarySnapshot dictionary = null;

        public DictionarySnapshot getDictionary() {
            // Double-checked lazy loading. The field is not volatile, so only the synchronized
            // path is guaranteed to publish a fully built snapshot.
            if (this.dictionary == null) {
                synchronized (this) {
                    if (this.dictionary == null) {
                        this.dictionary = this.dictionaryGetter.get();
                    }
                    return this.dictionary;
                }
            }
            return this.dictionary;
        }

        @Override
        public void close() {
            // Closing releases the snapshot; a later getDictionary call loads a fresh one.
            if (dictionary != null) {
                dictionary.close();
                dictionary = null;
            }
        }

    }

}
