// Stand-in for the maker's dictionary provider reading dictionary jars from a Maven repository:
// fetch the jar, extract it into <folder>/<index folder name> unless already there, open it.
package org.talend.tsd.dictionary.provider.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;
import org.talend.tsd.maven.connector.maven.service.MavenArtifactService;

public class MavenDictionaryProvider {

    private final MavenArtifactService artifactService;

    private final DictionaryProviderProperties properties;

    private final IndexFolderProvider indexFolderProvider;

    private final DeletableDictionarySnapshotOpener opener;

    public MavenDictionaryProvider(final MavenArtifactService artifactService,
            final DictionaryProviderProperties properties, final IndexFolderProvider indexFolderProvider,
            final DeletableDictionarySnapshotOpener opener) {
        this.artifactService = artifactService;
        this.properties = properties;
        this.indexFolderProvider = indexFolderProvider;
        this.opener = opener;
    }

    /** The dictionary of a tenant; a null version means the latest one of the repository. */
    public synchronized DeletableDictionarySnapshot getBy(final String tenantId, final Long version) {
        final SemanticArtifactDetails details = artifactService.fetch(tenantId, version);
        final Path folder = Paths.get(properties.getFolder()).resolve(indexFolderProvider.nextFolder(details));
        try {
            if (!Files.isDirectory(folder)) {
                Files.createDirectories(folder.getParent());
                artifactService.getJarService().extract(details.getJar(), folder);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot extract " + details.getJar(), e);
        } finally {
            artifactService.release(details);
        }
        return opener.open(folder, false);
    }
}
