// Stand-in for the maker's Maven connector type MavenJarClient: resolves the latest version of an
// artifact (maven-metadata.xml) and downloads an artifact file.
package org.talend.tsd.maven.connector.maven.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MavenJarClient {

    private static final Pattern RELEASE = Pattern.compile("<(release|latest)>\\s*([^<\\s]+)\\s*</\\1>");

    private final MavenConnectorFactory factory;

    public MavenJarClient(final MavenConnectorFactory factory) {
        this.factory = factory;
    }

    public MavenConnectorFactory getFactory() {
        return factory;
    }

    public String latestVersion(final String groupId, final String artifactId) throws IOException {
        try (InputStream in = factory.open(groupId.replace('.', '/') + "/" + artifactId + "/maven-metadata.xml")) {
            final Matcher matcher = RELEASE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException("No release in maven-metadata.xml of " + groupId + ":" + artifactId);
            }
            return matcher.group(2);
        }
    }

    public void download(final String relativePath, final Path target) throws IOException {
        Files.createDirectories(target.getParent());
        final Path part = target.resolveSibling(target.getFileName() + ".part");
        try (InputStream in = factory.open(relativePath)) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
