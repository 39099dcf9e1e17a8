// Stand-in for the maker's Maven connector type MavenArtifactService: downloads the dictionary jar of
// a tenant (Maven coordinates <tenantId>:semantics:<version>) into the local repository folder
// <temporaryFolder>/repo/m2 (kept, reused when present) or into a fresh folder deleted after use.
package org.talend.tsd.maven.connector.maven.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import io.micrometer.core.instrument.MeterRegistry;

import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;
import org.talend.tsd.maven.connector.maven.config.MavenConnectorProperties;
import org.talend.tsd.maven.connector.maven.repository.MavenJarClient;
import org.talend.tsd.maven.connector.service.JarService;
import org.talend.tsd.utils.RandomFolderNameProvider;

public class MavenArtifactService {

    private static final String ARTIFACT_ID = "semantics";

    private final JarService jarService;

    private final MavenConnectorProperties properties;

    private final MavenJarClient jarClient;

    private final RandomFolderNameProvider folderNameProvider;

    private final MeterRegistry meterRegistry;

    public MavenArtifactService(final JarService jarService, final MavenConnectorProperties properties,
            final MavenJarClient jarClient, final RandomFolderNameProvider folderNameProvider,
            final MeterRegistry meterRegistry) {
        this.jarService = jarService;
        this.properties = properties;
        this.jarClient = jarClient;
        this.folderNameProvider = folderNameProvider;
        this.meterRegistry = meterRegistry;
    }

    public JarService getJarService() {
        return jarService;
    }

    /** Downloads (or finds in the local repository) the dictionary jar; a null version means the latest. */
    public SemanticArtifactDetails fetch(final String tenantId, final Long version) {
        try {
            final long resolved = version != null ? version
                    : Long.parseLong(jarClient.latestVersion(tenantId, ARTIFACT_ID));
            final String relative = String.format("%s/%s/%d/%s-%d.jar", tenantId.replace('.', '/'), ARTIFACT_ID,
                    resolved, ARTIFACT_ID, resolved);
            final Path root = properties.useFolderAsM2 ? Paths.get(properties.getTemporaryFolder(), "repo", "m2")
                    : folderNameProvider.newOne(properties.getTemporaryFolder(), "download").asPath();
            final Path jar = root.resolve(relative);
            if (!Files.isRegularFile(jar)) {
                jarClient.download(relative, jar);
                meterRegistry.counter("dictionary.downloads", "tenant", tenantId).increment();
            }
            return new SemanticArtifactDetails(tenantId, resolved, jar);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot fetch the dictionary of tenant " + tenantId, e);
        }
    }

    /** Forgets a downloaded jar unless the local repository keeps it. */
    public void release(final SemanticArtifactDetails details) {
        if (!properties.useFolderAsM2) {
            try {
                Files.deleteIfExists(details.getJar());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
