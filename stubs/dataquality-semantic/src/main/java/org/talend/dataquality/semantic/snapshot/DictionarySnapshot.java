// Stand-in for the maker's semantic library type DictionarySnapshot: the semantic categories of one
// dictionary version, looked up by name.
package org.talend.dataquality.semantic.snapshot;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.talend.dataquality.semantic.classifier.custom.UserDefinedClassifier;
import org.talend.dataquality.semantic.index.Index;
import org.talend.dataquality.semantic.model.DQCategory;

public class DictionarySnapshot implements AutoCloseable {

    private final Map<String, DQCategory> categoriesByName;

    private volatile boolean closed;

    public DictionarySnapshot(final Map<String, DQCategory> categoriesByName) {
        this.categoriesByName = categoriesByName;
    }

    /** Categories with the dictionary indexes (shared, custom, keywords) and the user-defined regex classifier. */
    public DictionarySnapshot(final Map<String, DQCategory> metadata, final Index sharedDataDict, final Index customDataDict,
            final Index keyword, final UserDefinedClassifier regexClassifier) {
        // This stub keeps only the categories and ignores the indexes and classifier, unlike the
        // real snapshot, which holds them.
        this(metadata);
    }

    public Optional<DQCategory> findCategoryMetadataByName(final String name) {
        if (closed) {
            throw new IllegalStateException("Dictionary snapshot is closed");
        }
        return Optional.ofNullable(name).map(categoriesByName::get);
    }

    public DQCategory getCategoryMetadataByName(final String name) {
        return findCategoryMetadataByName(name).orElseThrow(() -> new NoSuchElementException("No category " + name));
    }

    protected boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
