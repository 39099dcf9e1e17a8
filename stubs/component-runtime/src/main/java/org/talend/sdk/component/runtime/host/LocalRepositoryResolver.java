// Stand-in for the component framework's Resolver service: dependencies are taken from the local Maven repository.
package org.talend.sdk.component.runtime.host;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.talend.sdk.component.api.service.dependency.Resolver;
import org.talend.sdk.component.runtime.manager.service.MavenRepositoryDefaultResolver;

/**
 * Maps references "group:artifact:version" (or "group:artifact:jar:version", "mvn:group/artifact/version") to jars of
 * the local Maven repository; the class loader sees them and, through its parent, the class path.
 */
final class LocalRepositoryResolver implements Resolver {

    @Override
    public ClassLoaderDescriptor mapDescriptorToClassLoader(final Collection<String> descriptors) {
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
        final URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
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

    private static Path jar(final Path repository, final String descriptor) {
        final String[] parts = descriptor.replaceFirst("^mvn:", "").split("[:/]");
        if (parts.length < 3) {
            return null;
        }
        final String group = parts[0];
        final String artifact = parts[1];
        final String version = parts[parts.length - 1];
        return repository.resolve(group.replace('.', '/')).resolve(artifact).resolve(version).resolve(artifact + "-" + version + ".jar");
    }
}
