// Stand-in for the maker's semantic library type DeletableDictionarySnapshotOpener: opens the
// dictionary extracted in a folder.
package org.talend.dataquality.semantic.api;

import java.nio.file.Path;

import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;

public class DeletableDictionarySnapshotOpener {

    private final CategoryRegistryManager categoryRegistryManager;

    public DeletableDictionarySnapshotOpener(final CategoryRegistryManager categoryRegistryManager) {
        this.categoryRegistryManager = categoryRegistryManager;
    }

    public DeletableDictionarySnapshot open(final Path dictionaryFolder, final boolean deleteOnClose) {
        return new DeletableDictionarySnapshot(categoryRegistryManager.readCategories(dictionaryFolder),
                dictionaryFolder, deleteOnClose);
    }
}
