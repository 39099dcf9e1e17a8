/*
 * Resolves data-quality dictionary snapshots for one tenant from a Maven repository held in S3,
 * keeping downloaded jars and extracted index folders on disk under the tenant's root folder.
 * create delegates to getSnapshot, which builds a Maven artifact service from the S3 credentials,
 * then wires the library's category registry manager, snapshot opener and dictionary provider, and
 * finally asks that provider for the tenant's snapshot. The static path helpers give the on-disk
 * locations of those jars and indexes under the same tenant root.
 */
package org.talend.components.common.dq.provider;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderAutoConfiguration;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.dictionary.provider.service.IndexFolderProvider;
import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;
import org.talend.tsd.maven.connector.maven.config.MavenConnectorProperties;
import org.talend.tsd.maven.connector.maven.config.S3RepositoryProperties;
import org.talend.tsd.maven.connector.maven.config.S3WagonProperties;
import org.talend.tsd.maven.connector.maven.repository.MavenConnectorFactory;
import org.talend.tsd.maven.connector.maven.repository.MavenJarClient;
import org.talend.tsd.maven.connector.maven.service.MavenArtifactService;
import org.talend.tsd.maven.connector.service.JarService;
import org.talend.tsd.utils.CacheProperties;
import org.talend.tsd.utils.RandomFolderNameProvider;

/**
 * It allows to access the Maven repository through Maven connector (maven-jar-connector),
 * and adds caching capabilities for the downloaded jars, index folders, and the in-memory dictionary objects.
 */
@RequiredArgsConstructor
public class MavenDictionaryProvider extends DictionaryProvider {

    private static final String JAR_FOLDER_NAME = "jarFolder";

    private static final String REPO_FOLDER_NAME = "repo";

    private static final String M2_FOLDER_NAME = "m2";

    // S3 credentials
    @Getter
    private final SemanticS3Credentials semanticS3Credentials;

    public static Path getM2Path(String tenantId) {
        // The layout is tenantRoot/jarFolder/repo/m2, so it sits inside the jarFolder that
        // createMavenArtifactService hands to the connector as its temporary folder.
        Path absoluteM2Path = getTenantRootFolder(tenantId).resolve(Paths.get(JAR_FOLDER_NAME, REPO_FOLDER_NAME, M2_FOLDER_NAME));
        return absoluteM2Path;
    }

    public static Path getDictionaryJarPath(String tenantId, String version) {
        // Example: tenant "t1", version "3" gives m2/t1/semantics/3/semantics-3.jar, a
        // groupId/artifactId/version layout under the m2 folder.
        Path jarPathInM2 = Paths.get(tenantId, "semantics", version, String.format("semantics-%s.jar", version));
        return getM2Path(tenantId).resolve(jarPathInM2);
    }

    public static Path getDqRulesJarPath(String tenantId, String version) {
        // Same layout as the dictionary jar, with "rules" as the artifact name, e.g.
        // m2/t1/rules/3/rules-3.jar.
        Path dqRulesJarPathInM2 = Paths.get(tenantId, "rules", version, String.format("rules-%s.jar", version));
        return getM2Path(tenantId).resolve(dqRulesJarPathInM2);
    }

    /**
     * The artifact path is resolved relative to the m2 folder, so a relative value such as
     * "t1/semantics/3/semantics-3.jar" lands inside it.
     */
    public static Path getDictionaryArtifact(String tenantId, String artifactPath) {
        return getM2Path(tenantId).resolve(artifactPath);
    }

    public static Path getIndexPath(String tenantId) {
        return getTenantRootFolder(tenantId).resolve("indexFolder");
    }

    /**
     * Index folders are named by dictionary version, matching the names
     * PersistentIndexFolderProvider chooses, e.g. indexFolder/42.
     */
    public static Path getDictionaryIndexPath(String tenantId, String dictionaryVersion) {
        return getIndexPath(tenantId).resolve(dictionaryVersion);
    }

    @Override
    public DeletableDictionarySnapshot create(final Long dictionaryVersion) {
        return getSnapshot(dictionaryVersion);
    }

    /**
     * Get the dictionary snapshot by its version with data downloaded from Maven repository.
     *
     * @param dictionaryVersion dictionary version number in maven repo, 0 for no specific version.
     * @return the dictionary snapshot as an object.
     */
    private DeletableDictionarySnapshot getSnapshot(Long dictionaryVersion) {
        // Passing true keeps the jars in the extract folder, which is used as the local m2
        // repository instead of a throwaway location.
        MavenArtifactService artifactService = createMavenArtifactService(true);

        DictionaryProviderAutoConfiguration dictionaryProviderConfig = new DictionaryProviderAutoConfiguration();

        // Every call builds new configuration, cache settings and provider objects, so nothing is
        // shared between two snapshot requests from this class.
        CacheProperties cacheProperties = new CacheProperties(50L,
                new CacheProperties.DurationProperty(1L, TimeUnit.MINUTES));
        DictionaryProviderProperties properties = new DictionaryProviderProperties(getIndexPath(
                semanticS3Credentials.getS3TenantId()).toString(), cacheProperties);

        // Index folders are named by version rather than randomly, so an index extracted earlier
        // for the same version is found again at the same path.
        IndexFolderProvider indexFolderProvider = new PersistentIndexFolderProvider();

        // The order matters: the snapshot opener needs the category registry manager, and the
        // dictionary provider needs both the opener and the artifact service.
        CategoryRegistryManager categoryRegistryManager = dictionaryProviderConfig.categoryRegistryManager(properties);
        DeletableDictionarySnapshotOpener deletableDictionarySnapshotOpener = dictionaryProviderConfig
                .dictionarySnapshotOpener(properties, categoryRegistryManager);

        org.talend.tsd.dictionary.provider.service.MavenDictionaryProvider dictionaryProvider = dictionaryProviderConfig
                .dictionaryProvider(artifactService, properties, indexFolderProvider, deletableDictionarySnapshotOpener);

        // A version of 0 means no specific version and is passed on as null; for example
        // create(0L) asks getBy(tenant, null), while create(7L) asks getBy(tenant, 7L).
        return dictionaryProvider.getBy(semanticS3Credentials.getS3TenantId(),
                dictionaryVersion == 0L ? null : dictionaryVersion);
    }

    /**
     * The connector properties are built fresh by asMavenConnectorProperties on each call, so
     * changing the temporary folder and the m2 flag here leaves the credentials object unchanged.
     */
    public MavenArtifactService createMavenArtifactService(boolean keepDownloadedJars) {
        Path extractFolder = getTenantRootFolder(semanticS3Credentials.getS3TenantId())
                .resolve(JAR_FOLDER_NAME);
        MavenConnectorProperties mvnProps = semanticS3Credentials.asMavenConnectorProperties();
        mvnProps.setTemporaryFolder(extractFolder.toString());
        mvnProps.useFolderAsM2 = keepDownloadedJars;
        MavenJarClient jarClient = new MavenJarClient(new MavenConnectorFactory(mvnProps));
        // SimpleMeterRegistry is Micrometer's in-memory registry, so any metrics the artifact
        // service records are kept locally only.
        return new MavenArtifactService(new JarService(), mvnProps, jarClient, new RandomFolderNameProvider(),
                new SimpleMeterRegistry());
    }

    /**
     * Overrides how the library names an index folder, so that the name depends only on the
     * artifact's version.
     */
    private static class PersistentIndexFolderProvider extends IndexFolderProvider {

        // Index folder named after the dictionary version so it is reused across runs
        protected String nextFolder(SemanticArtifactDetails artifactDetails) {
            Long version = artifactDetails.getVersion();
            // Example: an artifact with version 42 is extracted into the folder "42" under the
            // index path.
            return (version == null ? "" : version.toString());
        }
    }

    /**
     * Utility class to build the Maven connector properties with the S3 credentials.
     */
    @Data
    @AllArgsConstructor
    public static class SemanticS3Credentials {

        private final String s3Region;

        private final String s3Bucket;

        private final String s3UserName;

        private final String s3Password;

        private final String s3RepositoryPath;

        private final String s3TenantId;

        private final String s3Endpoint;


        /**
         * Endpoint and region go into the wagon properties nested under the repository properties,
         * while user name, password, bucket and base path are set on the repository itself.
         */
        public MavenConnectorProperties asMavenConnectorProperties() {
            MavenConnectorProperties properties = new MavenConnectorProperties();

            S3WagonProperties wagonProperties = new S3WagonProperties();
            wagonProperties.setEndpoint(this.s3Endpoint);
            wagonProperties.setRegion(this.s3Region);
            S3RepositoryProperties s3RepositoryProperties = new S3RepositoryProperties();
            s3RepositoryProperties.setUsername(this.s3UserName);
            s3RepositoryProperties.setPassword(this.s3Password);
            s3RepositoryProperties.setBucketUrl("s3://" + this.s3Bucket);
            s3RepositoryProperties.setS3(wagonProperties);
            s3RepositoryProperties.setBasePath(this.s3RepositoryPath);
            properties.setS3Repository(s3RepositoryProperties);
            return properties;
        }
    }
}
