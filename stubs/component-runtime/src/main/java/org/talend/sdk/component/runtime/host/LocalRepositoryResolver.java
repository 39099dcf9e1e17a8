// Stand-in for the component framework's Resolver service: dependencies are taken from the local Maven repository.
package org.talend.sdk.component.runtime.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.sdk.component.api.service.dependency.Resolver;
import org.talend.sdk.component.runtime.manager.service.MavenRepositoryDefaultResolver;

/**
 * Maps references "group:artifact:version" (or "group:artifact:jar[:classifier]:version", "mvn:group/artifact/version")
 * to jars of the local Maven repository; the class loader sees them and, through its parent, the class path.
 */
final class LocalRepositoryResolver implements Resolver {

    @Override
    public ClassLoaderDescriptor mapDescriptorToClassLoader(final Collection<String> descriptors) {
        return map(descriptors, false);
    }

    /**
     * A plugin's class loader: its classes and libraries first, as the framework keeps a plugin apart from the others;
     * the JDK's, javax, slf4j and framework classes are the host's.
     */
    static ClassLoaderDescriptor plugins(final Collection<String> descriptors) {
        return new LocalRepositoryResolver().map(descriptors, true);
    }

    private ClassLoaderDescriptor map(final Collection<String> descriptors, final boolean pluginFirst) {
        final Path repository = new MavenRepositoryDefaultResolver().discover();
        final List<String> resolved = new ArrayList<>();
        final List<URL> urls = new ArrayList<>();
        for (final String descriptor : descriptors) {
            final Path jar = jar(repository, descriptor);
            if (jar != null && Files.isRegularFile(jar)) {
                resolved.add(descriptor);
                try {
                    urls.add(jar.toUri().toURL());
                } catch (final MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        final URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader()) {

            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    if (type == null && pluginFirst && !name.matches("(java|javax|org\\.slf4j|org\\.talend\\.sdk\\.component)\\..*")) {
                        try {
                            type = findClass(name);
                        } catch (final ClassNotFoundException e) {
                            // the host's
                        }
                    }
                    return type != null ? type : super.loadClass(name, resolve);
                }
            }
        };
        return new ClassLoaderDescriptor() {

            @Override
            public ClassLoader asClassLoader() {
                return loader;
            }

            @Override
            public Collection<String> resolvedDependencies() {
                return resolved;
            }

            @Override
            public void close() throws Exception {
                loader.close();
            }
        };
    }

    /** The jars of the local repository that the references name (those it holds). */
    static List<Path> jars(final Collection<String> descriptors) {
        final Path repository = new MavenRepositoryDefaultResolver().discover();
        return descriptors.stream().map(d -> jar(repository, d)).filter(j -> j != null && Files.isRegularFile(j))
                .collect(Collectors.toList());
    }

    /** What a plugin jar needs: the references of its TALEND-INF/dependencies.txt ("group:artifact:type[:classifier]:version:scope"). */
    static List<String> dependencies(final Path jar) {
        try (FileSystem content = FileSystems.newFileSystem(jar)) {
            final Path list = content.getPath("TALEND-INF/dependencies.txt");
            return !Files.exists(list) ? List.of() : Files.readAllLines(list).stream().filter(l -> !l.isBlank())
                    .map(l -> l.substring(0, l.lastIndexOf(':'))).collect(Collectors.toList());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path jar(final Path repository, final String descriptor) {
        final String[] parts = descriptor.replaceFirst("^mvn:", "").split("[:/]");
        if (parts.length < 3) {
            return null;
        }
        final String group = parts[0];
        final String artifact = parts[1];
        final String version = parts[parts.length - 1];
        final String classifier = parts.length == 5 ? "-" + parts[3] : "";
        return repository.resolve(group.replace('.', '/')).resolve(artifact).resolve(version)
                .resolve(artifact + "-" + version + classifier + ".jar");
    }
}
