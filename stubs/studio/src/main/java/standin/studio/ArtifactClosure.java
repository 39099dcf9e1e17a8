// Part of the studio stand-in (its own helper, no studio type): what a connector jar needs, resolved from a local
// repository folder by Maven's own resolver as Maven resolves the connector module's runtime class path
// (`mvn dependency:list -DincludeScope=runtime`), with the poms read to resolve them (the connector's, its
// dependencies', their parents and imported poms). Files are keyed by their Maven-layout path.
package standin.studio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.DefaultRepositoryCache;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactDescriptorException;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.artifact.JavaScopes;
import org.eclipse.aether.util.filter.DependencyFilterUtils;
import org.eclipse.aether.util.repository.SimpleArtifactDescriptorPolicy;

public final class ArtifactClosure {

    private final Path repository;

    private final Map<String, Path> files = new LinkedHashMap<>();

    private final Set<String> missing = new TreeSet<>();

    private boolean readingPoms;

    public ArtifactClosure(final Path repository) {
        this.repository = repository;
    }

    public static Path path(final Path repository, final String group, final String artifact, final String version,
            final String classifier, final String extension) {
        return repository.resolve(relative(group, artifact, version, classifier, extension));
    }

    private static String relative(final String group, final String artifact, final String version,
            final String classifier, final String extension) {
        return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version
                + (classifier == null || classifier.isEmpty() ? "" : "-" + classifier) + "." + extension;
    }

    public Map<String, Path> files() {
        return files;
    }

    public Set<String> missing() {
        return missing;
    }

    /** Adds the connector (jar and pom, wherever they were found) and what it needs. */
    public void addConnector(final String group, final String artifact, final String version, final Path jar,
            final Path pom) {
        files.put(relative(group, artifact, version, null, "jar"), jar);
        if (!Files.isRegularFile(pom)) {
            missing.add(group + ":" + artifact + ":" + version + ":pom");
            return;
        }
        final Artifact connector = new DefaultArtifact(group, artifact, "jar", version);
        final RepositorySystem system = new RepositorySystemSupplier().get();
        final DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
        session.setSystemProperties(System.getProperties());
        // as Maven does, a dependency whose pom is missing or invalid has no dependencies of its own (reported here)
        session.setArtifactDescriptorPolicy(new SimpleArtifactDescriptorPolicy(true, true));
        session.setRepositoryListener(new AbstractRepositoryListener() {

            @Override
            public void artifactDescriptorMissing(final RepositoryEvent event) {
                missing.add(id(event.getArtifact()) + ":pom");
            }

            @Override
            public void artifactDescriptorInvalid(final RepositoryEvent event) {
                missing.add(id(event.getArtifact()) + ":pom (invalid)");
            }

            @Override
            public void artifactResolved(final RepositoryEvent event) {
                if (readingPoms && event.getFile() != null) {
                    files.put(session.getLocalRepositoryManager().getPathForLocalArtifact(event.getArtifact()),
                            event.getFile().toPath());
                }
            }
        });
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session,
                new LocalRepository(repository.toFile(), "simple")));
        session.setWorkspaceReader(new WorkspaceReader() {

            private final WorkspaceRepository workspace = new WorkspaceRepository("connector");

            @Override
            public WorkspaceRepository getRepository() {
                return workspace;
            }

            @Override
            public File findArtifact(final Artifact a) {
                return !findVersions(a).contains(a.getVersion()) || !a.getClassifier().isEmpty() ? null
                        : ("pom".equals(a.getExtension()) ? pom : jar).toFile();
            }

            @Override
            public List<String> findVersions(final Artifact a) {
                return a.getGroupId().equals(group) && a.getArtifactId().equals(artifact) ? List.of(version) : List.of();
            }
        });
        final List<Artifact> resolved = new ArrayList<>(List.of(connector));
        try {
            final ArtifactDescriptorResult descriptor = system.readArtifactDescriptor(session,
                    new ArtifactDescriptorRequest(connector, List.of(), null));
            // the connector as the root project, as Maven resolves a module's class path
            final CollectRequest collect = new CollectRequest(descriptor.getDependencies(), descriptor.getManagedDependencies(), List.of());
            collect.setRootArtifact(connector);
            DependencyResult result;
            try {
                result = system.resolveDependencies(session,
                        new DependencyRequest(collect, DependencyFilterUtils.classpathFilter(JavaScopes.RUNTIME)));
            } catch (final DependencyResolutionException e) {
                result = e.getResult();
                result.getCollectExceptions().forEach(x -> missing.add(x.getMessage()));
            }
            for (final ArtifactResult dependency : result.getArtifactResults()) {
                final Artifact a = dependency.getArtifact() != null ? dependency.getArtifact() : dependency.getRequest().getArtifact();
                if (dependency.isResolved()) {
                    resolved.add(a);
                    files.put(session.getLocalRepositoryManager().getPathForLocalArtifact(a), a.getFile().toPath());
                } else {
                    missing.add(id(a));
                }
            }
            // the poms of what is installed, with their parents and imported poms: read anew, each resolved once
            session.setCache(new DefaultRepositoryCache());
            readingPoms = true;
            for (final Artifact a : resolved) {
                try {
                    system.readArtifactDescriptor(session, new ArtifactDescriptorRequest(a, List.of(), null));
                } catch (final ArtifactDescriptorException e) {
                    // told while collecting
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Can't resolve " + connector + ": " + e.getMessage(), e);
        } finally {
            system.shutdown();
        }
    }

    private static String id(final Artifact a) {
        return a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion();
    }
}
