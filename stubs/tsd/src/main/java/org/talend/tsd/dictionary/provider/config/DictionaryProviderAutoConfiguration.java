// Stand-in for the maker's dictionary-provider factory DictionaryProviderAutoConfiguration.
package org.talend.tsd.dictionary.provider.config;

import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.tsd.dictionary.provider.service.IndexFolderProvider;
import org.talend.tsd.dictionary.provider.service.MavenDictionaryProvider;
import org.talend.tsd.maven.connector.maven.service.MavenArtifactService;

public class DictionaryProviderAutoConfiguration {

    public CategoryRegistryManager categoryRegistryManager(final DictionaryProviderProperties properties) {
        return new CategoryRegistryManager();
    }

    public DeletableDictionarySnapshotOpener dictionarySnapshotOpener(final DictionaryProviderProperties properties,
            final CategoryRegistryManager categoryRegistryManager) {
        return new DeletableDictionarySnapshotOpener(categoryRegistryManager);
    }

    public MavenDictionaryProvider dictionaryProvider(final MavenArtifactService artifactService,
            final DictionaryProviderProperties properties, final IndexFolderProvider indexFolderProvider,
            final DeletableDictionarySnapshotOpener opener) {
        return new MavenDictionaryProvider(artifactService, properties, indexFolderProvider, opener);
    }
}
