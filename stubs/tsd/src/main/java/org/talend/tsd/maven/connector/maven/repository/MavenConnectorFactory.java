// Stand-in for the maker's Maven connector type MavenConnectorFactory: opens files of the remote
// repository. The repository base is <endpoint>/<bucket>/<basePath>; a file: endpoint reads a local
// folder, an http(s) one is read with GET (basic authentication when a user name is set).
package org.talend.tsd.maven.connector.maven.repository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.talend.tsd.maven.connector.maven.config.MavenConnectorProperties;
import org.talend.tsd.maven.connector.maven.config.S3RepositoryProperties;

public class MavenConnectorFactory {

    private final MavenConnectorProperties properties;

    public MavenConnectorFactory(final MavenConnectorProperties properties) {
        this.properties = properties;
    }

    public MavenConnectorProperties getProperties() {
        return properties;
    }

    public InputStream open(final String relativePath) throws IOException {
        final S3RepositoryProperties repository = properties.getS3Repository();
        final String endpoint = repository.getS3().getEndpoint();
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalArgumentException("No repository endpoint configured");
        }
        final String bucket = repository.getBucketUrl().replaceFirst("^s3://", "");
        final String base = trim(endpoint) + "/" + trim(bucket)
                + (repository.getBasePath() == null || repository.getBasePath().isEmpty() ? ""
                        : "/" + trim(repository.getBasePath()));
        final URLConnection connection = new URL(base + "/" + relativePath).openConnection();
        if (connection instanceof HttpURLConnection && repository.getUsername() != null) {
            final String credentials = repository.getUsername() + ":" + repository.getPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != 200) {
            throw new FileNotFoundException(
                    "HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + connection.getURL());
        }
        return connection.getInputStream();
    }

    private static String trim(final String part) {
        return part.replaceAll("^/+|/+$", "");
    }
}
